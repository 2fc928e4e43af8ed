package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IEventProcessor;
import com.ibm.correlation.IRule;
import com.ibm.correlation.IRuleSet;
import com.ibm.correlation.ITimer;
import com.ibm.correlation.engine.util.scheduler.ACTTimerFactory;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.util.TraceUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * The Engine manages a ruleset and provides a single entry point
 * by means of the processEvent() methods,
 * which direct the event through the ruleset.
 * <p>
 * The Engine maintains an internal Dispatcher
 * which encapsulates the logic of propagating
 * the event by sending it to the applicable RuleBlocks/Rules
 * in the RuleSet, so that the event is eventually delivered
 * to the Rules for processing.
 * </p>
 * <p>
 * The engine also provides ways to add,
 * remove and replace rules and ruleblocks
 * in the RuleSet during runtime.
 * </p>
 * <p>
 * When add(createName, ruleSetDefinition) is called:<br>
 * <b>createName</b> is the qualified name
 * of the RuleBlock or Rule to be added.<br>
 * <b>ruleSetDefinition</b> is the RuleSet object containing
 * the RuleBlock or Rule to be added.
 * </p>
 * <p>
 * When addAfter(createName, ruleSetDefinition, afterItem)
 * or addBefore(createName, ruleSetDefinition, beforeItem)
 * is called, the new object is added
 * after <b>afterItem</b> or before
 * <b>beforeItem</b>, respectively.
 * If that sibling doesn't exist in the parent RuleBlock,
 * an EngineNodeException is thrown.
 * </p>
 * <p>
 * When replace(createName, ruleSetDefinition) is called,
 * the named node of the engine is replaced by the named
 * node of the provided RuleSet.
 * </p>
 *
 * @see IRuleSet
 * @see IRule
 */
public final class Engine implements IEngine, IEngineInternal, IRuleManager {

	// ===== <Debug> =====

	private static final String
		COPYRIGHT =
			"\nLicensed Materials - Property of Example Corp\n" +
			"(C)Copyright Example Corp 2006.\n" +
			"All Rights Reserved\n" +
			"US Government Users Restricted Rights - Use, duplication\n" +
			"or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

	// ===== </Debug> =====

	/**
	 * Name of this class, used for trace
	 */
	private final static String CLASSNAME = Engine.class.getName();
	/**
	 * Passed where the trace calls take a method name, so every rule writer trace line from this
	 * class carries this fixed label.
	 */
	private final static String ACT_ENGINE = "Engine:     ";
	
	/*=======================================================================
	 * Fields
	 *=======================================================================*/

	/**
	 * Context for this Engine
	 */
	private ACTContext mCtx;

	/**
	 * Generic ACT Logger for this class
	 */
	private ILogger mLgr;

	/**
	 * ACT Logger used for Rule Writer trace.
	 */
	private ILogger mTraceLgr;
	
	/**
	 * The RuleSet currently run by this Engine.
	 */
	private RuleSet mRuleSet;

	/*
	 * Current event dispatcher
	 */
	private FlatDispatcher mDispatcher;

	/**
	 * The timer used by this engine
	 */
	private ITimer mTimer = null;

	/**
	 * A Thread counter to track how many Events are currently
	 * being processed by this engine. Updated and evaluated in a
	 * synchronized block.
	 * NOTE: updates and reads to this attribute are controlled
	 * by synchronizing around mActiveThreadCountLock.
	 * otherwise, any access to this attribute is for debug only.
	 */
	private int mProcessEvents = 0;

	/**
	 * A flag which indicates if a shutdown has been requested.
	 * NOTE: updates and reads to this attribute are controlled
	 * by synchronizing around mActiveThreadCountLock.
	 */
	private boolean mShutdown = false;

	/**
	 * User defined EngineExceptionListener
	 */
	private IEngineExceptionListener mExListener = null;

	/**
	 * Custom externally maintained context
	 */
	private Hashtable mExCon = new Hashtable();

	/**
	 * Debug/Trace support only
	 */
	private final static String ConfigNamespace =
		new StringBuffer(Engine.CLASSNAME).append(".").toString();

	/**
	 * Indicator that timer support is enabled for this engine
	 */
	private boolean timerSupport;

	/**
	 * indicator to copy provided nodes
	 */
	private boolean mCopyProvidedNodes = false;

	/**
	 * Lock object used for controlling access
	 * to mProcessEvents and mShutdown
	 */
	private Object[] mActiveThreadCountLock = new Object[1];

	/*=======================================================================
	 * Constructors
	 *=======================================================================*/

	/**
	 * Engine constructor.
	 */
	public Engine(ACTContext ctx, Properties props, HashMap utilities)
		throws EngineException {

		// Both loggers are obtained first because configure() and reinit() log through mLgr.
		mLgr = ctx.getLogger(CLASSNAME);
		mTraceLgr = ctx.getLogger("com.ibm.correlation.rulewriter");
		mLgr.entry(TraceLevel.MIN, CLASSNAME, "ctor", ctx, props);

		// Must be set before configure() and reinit(), which pass mCtx to the timer factory, the
		// RuleSet and the dispatcher.
		mCtx = ctx;

		// Missing properties/utilities are replaced by empty ones,
		// so that defaults apply for every configuration item.
		if (props == null) {
			props = new Properties();
		}

		// The utilities map is only handed on to the timer factory.
		if (utilities == null) {
			utilities = new HashMap();
		}

		// Runs before reinit(), so the timer exists before any rule set is bound to this engine.
		configure(props, utilities);

		// Leaves an empty default RuleSet and dispatcher in place, so events can be processed
		// before setRuleSet() is ever called.
		reinit();

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "ctor");

	} // end constructor with parms

	/*=======================================================================
	 *                     Instance Methods
	 *                     ================
	 *=======================================================================*/

	/*=======================================================================
	 * ACT Context Related Methods
	 *=======================================================================*/

	/**
	 * Get the ACTContext used for this engine
	 */
	public ACTContext getContext() {
		return mCtx;
	}

	/**
	 * Get the ITimer used for this engine
	 */
	public ITimer getTimer() {
		return mTimer;
	}

	/*=======================================================================
	 * Exception & exception handling related methods
	 *=======================================================================*/

	/**
	 * {@inheritDoc}
	 */
	public void setEngineExceptionListener(IEngineExceptionListener ieel)
		throws IllegalArgumentException {

		// Null is rejected; clearEngineExceptionListener() is the way to remove a listener.
		if (ieel == null) {
			throw new IllegalArgumentException(
				Catalog.getMessage("BAD_EXCEPTION_LISTENER"));
		}
		mExListener = ieel;

		// The timer gets the same listener so that timer-side errors reach it too; mTimer is null
		// when timer support is turned off.
		if (mTimer != null) {
			mTimer.setEngineExceptionListener(mExListener);
		}

	} // end setEngineExceptionListener(IEngineExceptionListener)

	/**
	 * Clear any user defined EngineExceptionListener
	 * that has been set for this engine and its timer.
	 */
	public void clearEngineExceptionListener() {

		mExListener = null;

		if (mTimer != null) {
			mTimer.clearEngineExceptionListener();
		}

	} // end clearEngineExceptionListener()

	/*=======================================================================
	 * External Context Management Methods
	 *=======================================================================*/

	/**
	 * Associates the specified externalContext with the specified
	 * externalContextKey.
	 * 
	 * @param externalContextKey The Object that you
	 * wish to use to identify this context
	 * @param externalContext The custom Object that you
	 * wish to pass in context
	 */
	public void setExternalContext(
		Object externalContextKey,
		Object externalContext) {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			mLgr.entry(
				TraceLevel.MIN,
				CLASSNAME,
				"setExternalContext",
				TraceUtil.toID(externalContextKey),
				TraceUtil.toID(externalContext));
		}

		// Hashtable throws NullPointerException for a null key or value, so null cannot be used to
		// remove an entry; use clearExternalContext(). The replaced value is only traced.
		Object replaced = mExCon.put(externalContextKey, externalContext);

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			mLgr.exit(
				TraceLevel.MIN,
				CLASSNAME,
				"setExternalContext",
				TraceUtil.toID(replaced));
		}
	}

	/**
	 * Removes the externalContext associated with the specified externalContextKey.
	 * @param externalContextKey The Object used to identify this context
	 * @return true if there was an external context associated with
	 * the specified externalContextKey
	 */
	public boolean clearExternalContext(Object externalContextKey) {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			mLgr.entry(
				TraceLevel.MIN,
				CLASSNAME,
				"clearExternalContext",
				TraceUtil.toID(externalContextKey));
		}

		// A Hashtable never holds null values, so a non-null result means an entry really existed.
		boolean cleared = (mExCon.remove(externalContextKey) != null);

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "clearExternalContext", cleared);

		return cleared;
	}

	/**
	 * Get the context associated with the specified externalContextKey
	 * @param externalContextKey the Object used to identify this context
	 * @return The external context associated with the specified externalContextKey or
	 * null if no external context was added for the specified externalContextKey
	 */
	public Object getExternalContext(Object externalContextKey) {

		return mExCon.get(externalContextKey);
	}

	/**
	 * Handle the exception from the rule engine by passing it
	 * to the user defined EngineExceptionListener, if any.
	 */
	public void handleEngineException(EngineCollectionException ex) {
		boolean hasExceptionListener = (mExListener != null);
		mLgr.entry(
			TraceLevel.MID,
			CLASSNAME,
			"handleEngineException",
			Boolean.toString(hasExceptionListener));
		if (hasExceptionListener) {
			// Any Throwable from the listener is logged and swallowed, so a failing listener never
			// aborts the unload or removal that reported the errors.
			try {
				mExListener.handleEngineException(ex);
			} catch (Throwable t) {
				EngineException aex =
					new EngineException("ERROR_FROM_EXCEPTION_LISTENER", t);
				mLgr.exception(
					LogLevel.ERROR,
					TraceLevel.MIN,
					CLASSNAME,
					"handleEngineException",
					aex);
			}
		}
		mLgr.exit(TraceLevel.MID, CLASSNAME, "handleEngineException");
	}

	/*=======================================================================
	 * Rule Set Related Methods
	 *=======================================================================*/

	/**
	 * Return the IRuleSet of this Engine
	 */
	public synchronized IRuleSet getRuleSet() {
		// Synchronized so that a caller never sees a rule set while setRuleSet() or clearRuleSet()
		// is still installing or resetting it.
		return mRuleSet;
	}

	/**
	 * set IRuleSet to Engine;
	 * the current mRuleSet is replaced
	 */
	public synchronized void setRuleSet(IRuleSet ruleset) throws EngineException {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			String sRuleSet = (ruleset == null) ? null : ruleset.toString();
			mLgr.entry(TraceLevel.MIN, CLASSNAME, "setRuleSet", sRuleSet);
		}

		// Ensure an empty RuleSet
		clearRuleSet();

		// bind RuleBlocks and Rules
		Activator activator = new Activator(mCtx);
		// The argument must be this package's RuleSet. A null or other IRuleSet fails here with a
		// runtime exception after the previous rule set has already been cleared. It is not
		// wrapped in an EngineException because this precedes the try.
		RuleSet rs = (RuleSet)ruleset;
		// Binding the engine marks the rule set as in use; add() and replace() refuse nodes whose
		// rule set is bound to an engine.
		rs.assignEngine(this);
		mRuleSet = rs;
		try {

			mLgr.trace(TraceLevel.MIN, CLASSNAME, "setRuleSet", "Loading rule set...");
			// The order is fixed: load all resources, then activate, then build the dispatcher
			// from the fully loaded tree.
			mRuleSet.accept(new Loader(mCtx));
			mLgr.trace(TraceLevel.MIN, CLASSNAME, "setRuleSet", "Activating rule set...");
			mRuleSet.accept(activator);
			mLgr.trace(TraceLevel.MIN, CLASSNAME, "setRuleSet", "Rebuilding the dispatcher...");
			rebuildDispatcher();
			mLgr.trace(TraceLevel.MIN, CLASSNAME, "setRuleSet", "setRuleSet() complete.");

		} catch (EngineException eex) {

			mLgr.exception(
				LogLevel.ERROR,
				TraceLevel.MIN,
				CLASSNAME,
				"setRuleSet",
				eex);
			// On any failure the partly loaded set is unloaded and the engine falls back to an
			// empty default rule set, so a half-loaded set is never left installed.
			clearRuleSet();
			throw eex;

		} catch (Exception ex) {

			EngineException eex = new EngineException("SET_RULESET_FAILED", ex);
			mLgr.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "setRuleSet", eex);
			clearRuleSet();
			throw eex;
		}

		// Activation errors do not undo the load: the rule set stays installed and the dispatcher
		// is already rebuilt, yet the caller still receives the collected exception.
		EngineCollectionException errors = activator.getException();
		if (!errors.getContributingExceptions().isEmpty()) {
			mLgr.log(
				LogLevel.INFO,
				CLASSNAME,
				"setRuleSet",
				Catalog.getMessage("RULESET_WITH_ERRORS"));
			throw errors;
		} else {
			mLgr.log(
				LogLevel.INFO,
				CLASSNAME,
				"setRuleSet",
				Catalog.getMessage("RULESET_SUCCESS"));
		}
		mLgr.exit(TraceLevel.MIN, CLASSNAME, "setRuleSet");
	}

	/**
	 * Unload all resources of the current RuleSet
	 * and reset the engine to an empty RuleSet and dispatcher
	 */
	public synchronized void clearRuleSet() {

		mLgr.entry(TraceLevel.MIN, CLASSNAME, "clearRuleSet");

		try {

			Unloader unloader = new Unloader(mCtx);
			mRuleSet.accept(unloader);
			EngineCollectionException errors = unloader.getException();
			// Unload errors are collected rather than thrown and go to the exception listener, so
			// clearing always continues.
			if (!errors.getContributingExceptions().isEmpty()) {
				handleEngineException(errors);
			}
		} catch (Exception e) {
			mLgr.exception(TraceLevel.MIN, CLASSNAME, "clearRuleSet", e);
			mLgr.log(
				LogLevel.ERROR,
				CLASSNAME,
				"clearRuleSet",
				Catalog.getMessage("CLEAR_RULESET_FAILED"));
		} finally {
			// Runs even when unloading fails. The old rule set is released from this engine, so
			// its nodes may be used again as a source for add() or replace(). The engine always
			// ends with a fresh default rule set.
			mRuleSet.unassignEngine();
			this.reinit();
		}

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "clearRuleSet");
	}

	/*=======================================================================
	 * Rule & Rule Block Related Methods
	 *=======================================================================*/

	/**
	 * Add the specified RuleBlock or Rule
	 */
	public void add(String relative_qualified_name, IRuleSet ruleset)
	throws EngineException {

		add(relative_qualified_name, ruleset, new Adder());
	}

	/**
	 * Add the specified RuleBlock or Rule immediately after afterWhat
	 */
	public void addAfter(
		String relative_qualified_name,
		IRuleSet ruleset,
		String afterWhat)
		throws EngineException {

		add(relative_qualified_name, ruleset, new AddAfter(afterWhat));
	}

	/**
	 * Add the specified RuleBlock or Rule immediately before beforeWhat
	 */
	public void addBefore(
		String relative_qualified_name,
		IRuleSet ruleset,
		String beforeWhat)
		throws EngineException {

		add(relative_qualified_name, ruleset, new AddBefore(beforeWhat));
	}

	/**
	 * Replace the specified engine node by the node
	 * of the same name in the provided ruleset
	 */
	public synchronized void replace(
		String relative_qualified_name,
		IRuleSet ruleset)
		throws EngineException {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			String sRuleSet = (ruleset == null) ? null : ruleset.toString();
			mLgr.entry(
				TraceLevel.MIN,
				CLASSNAME,
				"replace",
				relative_qualified_name,
				sRuleSet);
		}

		// Find the provided node
		Node src = ((RuleSet)ruleset).findNode(relative_qualified_name);
		if (src == null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NO_PROVIDED_NODE",
				new Object[] { relative_qualified_name });
		}
		// If the provided node's container is bound to an engine,
		// reject this request as invalid.
		boolean inuse = (src.getParent().getScope().getEngine() != null);
		// The source node must come from a rule set that is not bound to any engine, including
		// this one.
		if (inuse) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NODE_IN_USE",
				new Object[] { relative_qualified_name });
		}

		// Find the target (engine) node
		Node trg = this.mRuleSet.findNode(relative_qualified_name);
		if (trg == null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NO_ENGINE_NODE",
				new Object[] { relative_qualified_name });
		}

		// Unload the target node
		unloadNode(trg);

		// The target is unloaded before the new node is loaded. The parent is taken from the
		// target so the new node lands in the same slot.
		RuleBlock parent = trg.getParent();

		boolean loadCompleted = false;
		boolean addCompleted = false;
		Node newNode = null;

		// Copying leaves the source rule set untouched. Otherwise the source node is detached from
		// its own rule set and moved here.
		if (this.mCopyProvidedNodes) {
			// make a new copy
			newNode = src.copy(parent);

		} else {
			// reuse the original node, but reassign its parent
			newNode = src;
			newNode.removeFromParent();
			newNode.setParent(parent);

		}

		try {
			// loadNode() uses the parent's scope, so the parent must already be assigned by copy()
			// or setParent() above.
			loadNode(newNode);
			loadCompleted = true;

			// Tree mutations are made while holding the rule set's monitor as well as the
			// engine's.
			synchronized (this.mRuleSet) {

				newNode.replaceInParent();
				addCompleted = true;
			}
		} finally {
			// On failure the new node is unloaded if it was loaded, and the old target is removed
			// anyway. A failed replace therefore leaves neither node in the tree. Cleanup errors
			// are only logged and the original exception propagates, skipping activation and the
			// dispatcher rebuild.
			if (!addCompleted) {
				if (loadCompleted) {
					// the replacement failed, so unload the loaded node
					try {
						unloadNode(newNode);
					} catch (Throwable t) {
						// log and continue
						mLgr.exception(
							TraceLevel.MIN,
							CLASSNAME,
							"replace",
							t);
					}
				}
				synchronized (this.mRuleSet) {
					try {
						trg.removeFromParent();
					} catch (Throwable t) {
						// log and continue
						mLgr.exception(
							TraceLevel.MIN,
							CLASSNAME,
							"replace",
							t);
					}
				}
			}
		}

		// Activation happens only after the node is in the tree. The dispatcher is rebuilt before
		// activation errors are thrown, so the new node is dispatched to even if it is only partly
		// active.
		Activator activator = new Activator(mCtx);
		activateNode(newNode, activator);

		rebuildDispatcher();
		EngineCollectionException errors = activator.getException();
		// Any errors during activation will be returned to the caller;
		// the node stays installed, but was unable to activate completely.
		if (!errors.getContributingExceptions().isEmpty()) {
			throw errors;
		}

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "replace");
	}

	/**
	 * Remove the specified RuleBlock or Rule
	 * and unload its resources.
	 */
	public synchronized void remove(String relative_qualified_name)
		throws EngineException {

		mLgr.entry(TraceLevel.MIN, CLASSNAME, "remove", relative_qualified_name);

		Node trg = this.mRuleSet.findNode(relative_qualified_name);
		if (trg == null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NO_ENGINE_NODE",
				new Object[] { relative_qualified_name });
		}
		// Unloading precedes detaching; unload errors go to the exception listener and do not stop
		// the removal.
		unloadNode(trg);

		trg.removeFromParent();

		rebuildDispatcher();

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "remove");
	}

	/**
	 * Activate the specified RuleBlock or Rule.
	 * @param relative_qualified_name The name of the rule or ruleblock to be activated.
	 * @returns true if the activation request took effect,
	 * otherwise false.
	 * @throws EngineException when the node is not found in the engine.
	 */
	public synchronized boolean activate(String relative_qualified_name)
		throws EngineException {

		mLgr.entry(TraceLevel.MIN, CLASSNAME, "activate", relative_qualified_name);
		Node trg = this.mRuleSet.findNode(relative_qualified_name);
		if (trg == null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NO_ENGINE_NODE",
				new Object[] { relative_qualified_name });
		}

		// Only the node's own state changes; the dispatcher is not rebuilt.
		boolean activated = trg.activate();
		mLgr.exit(TraceLevel.MIN, CLASSNAME, "activate", activated);
		return activated;
	}

	/**
	 * Deactivate the specified RuleBlock or Rule.
	 * @param relative_qualified_name The name of the rule or ruleblock to be deactivated
	 * @returns true if the deactivation request took effect,
	 * otherwise false.
	 * @throws EngineException when the node is not found in the engine.
	 */
	public synchronized boolean deactivate(String relative_qualified_name)
		throws EngineException {

		mLgr.entry(TraceLevel.MIN, CLASSNAME, "deactivate", relative_qualified_name);
		Node trg = this.mRuleSet.findNode(relative_qualified_name);
		if (trg == null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NO_ENGINE_NODE",
				new Object[] { relative_qualified_name });
		}
		boolean deactivated = trg.deactivate();
		mLgr.exit(TraceLevel.MIN, CLASSNAME, "deactivate", deactivated);
		return deactivated;
	}

	/*=======================================================================
	 * Event Processing Related Methods
	 *=======================================================================*/

	/**
	 * The main engine service<br>
	 * passes the event through the engine to process via rules  <br>
	 */
	public boolean processEvent(IEvent event)
		throws EngineException {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			mLgr.entry(
				TraceLevel.MIN,
				CLASSNAME,
				"processEvent",
				TraceUtil.toString(event));
		}
		if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
			mTraceLgr.trace(
				TraceLevel.MAX,
				"ACT_Internal",
				ACT_ENGINE,
				new StringBuffer("Received event ").
					append(TraceUtil.toID(event)).
					append(" - ").append(event).toString());
		}

		// Not synchronized on the engine, so events run concurrently with each other and with rule
		// changes; only the shutdown counter is locked.
		boolean ret = false;
		// Each top-level event gets its own ExecutionData.
		ExecutionData data = new ExecutionData();

		// Increment our count of threads processing events.
		// The shutdown method waits until this count goes to zero;
		// it is decremented in the finally clause below.
		synchronized (this.mActiveThreadCountLock) {
			if (mShutdown) {
				// we've been shutdown, so throw error
				EngineException ex = new EngineException("CANT_PROCESS_EVENTS");
				mLgr.exception(
					LogLevel.ERROR,
					TraceLevel.MIN,
					CLASSNAME,
					"processEvent",
					ex);
				throw ex;
			}

			// The shutdown check and the increment happen under one lock, so shutdown() cannot
			// miss an event that was admitted.
			mProcessEvents++;
		}
		try {

			ret = mDispatcher.processEvent(event, data);

		} catch (EngineException eex) {

			mLgr.exception(
				LogLevel.ERROR,
				TraceLevel.MIN,
				CLASSNAME,
				"processEvent",
				eex);
			// EngineExceptions pass through unchanged; any other Throwable, including Errors, is
			// wrapped as ENGINE_INTERNAL_ERROR.
			throw eex;

		} catch (Throwable t) {

			mLgr.exception(
				LogLevel.ERROR,
				TraceLevel.MIN,
				CLASSNAME,
				"processEvent",
				t);
			throw new EngineException("ENGINE_INTERNAL_ERROR", t);

		} finally {

			synchronized (this.mActiveThreadCountLock) {
				// The decrement is in finally so a failing event still lets shutdown() proceed.
				// notify() is enough because mShutdown is set before waiting, so at most one
				// thread can be waiting in shutdown().
				mProcessEvents--;

				if ((mShutdown) && (mProcessEvents == 0)) {
					// we've been shutdown and this is the last thread to be finishing;
					// notify the thread that is trying to shutdown.
					mActiveThreadCountLock.notify();
				}
			}

		}
		if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
			mTraceLgr.trace(
				TraceLevel.MAX,
				"ACT_Internal",
				ACT_ENGINE,
				new StringBuffer("Event processed: ").
					append(ret).
					append(" for ").
					append(TraceUtil.toID(event)).toString());
		}
		mLgr.exit(TraceLevel.MIN, CLASSNAME, "processEvent", ret);
		return ret;
	}

	/**
	 * Passes the event to the specified rule or ruleblock
	 * of the engine to be processed.
	 */
	public boolean processEvent(String path, IEvent event)
		throws EngineException {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			mLgr.entry(
				TraceLevel.MIN,
				CLASSNAME,
				"processEvent",
				path,
				TraceUtil.toString(event));
		}
		if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
			mTraceLgr.trace(
				TraceLevel.MAX,
				"ACT_Internal",
				ACT_ENGINE,
				new StringBuffer("Received event ").
					append(TraceUtil.toID(event)).
					append(" - ").
					append(event).
					append(" for node ").
					append(path).toString());
		}

		boolean ret = false;
		ExecutionData data = new ExecutionData();

		// Increment our count of threads processing events.
		// The shutdown method waits until this count goes to zero;
		// it is decremented in the finally clause below.
		synchronized (this.mActiveThreadCountLock) {
			if (mShutdown) {
				// we've been shutdown, so throw error
				EngineException ex = new EngineException("CANT_PROCESS_EVENTS");
				mLgr.exception(
					LogLevel.ERROR,
					TraceLevel.MIN,
					CLASSNAME,
					"processEvent",
					ex);
				throw ex;
			}

			mProcessEvents++;
		}
		try {

			// Events reached through this method count toward shutdown; direct calls to
			// forwardEvent() with an existing ExecutionData do not.
			ret = forwardEvent(path, event, data);

		} catch (EngineException eex) {

			mLgr.exception(
				LogLevel.ERROR,
				TraceLevel.MIN,
				CLASSNAME,
				"processEvent",
				eex);
			throw eex;

		} catch (Throwable t) {

			mLgr.exception(
				LogLevel.ERROR,
				TraceLevel.MIN,
				CLASSNAME,
				"processEvent",
				t);
			throw new EngineException("ENGINE_INTERNAL_ERROR", t);

		} finally {

			synchronized (this.mActiveThreadCountLock) {
				mProcessEvents--;

				if ((mShutdown) && (mProcessEvents == 0)) {
					// we've been shutdown and this is the last thread to be finishing;
					// notify the thread that is trying to shutdown.
					mActiveThreadCountLock.notify();
				}
			}

		}
		if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
			mTraceLgr.trace(
				TraceLevel.MAX,
				"ACT_Internal",
				ACT_ENGINE,
				new StringBuffer("Event processed: ").
					append(ret).
					append(" for ").
					append(TraceUtil.toID(event)).toString());
		}
		mLgr.exit(TraceLevel.MIN, CLASSNAME, "processEvent", ret);
		return ret;
	}

	/**
	 * continue Processing an existing ExecutionData object <br>
	 * passes the event to the specified rule or ruleblock  <br>
	 */
	public boolean forwardEvent(
		String path,
		IEvent event,
		ExecutionData ec)
		throws EngineException {

		if (mLgr.isTraceable(TraceLevel.MID)) {
			mLgr.entry(
				TraceLevel.MID,
				CLASSNAME,
				"forwardEvent",
				new Object[] {
					path,
					TraceUtil.toID(event),
					ec });
		}

		boolean ret = false;
		// The path must name a node in this engine's rule set, otherwise EngineNodeException is
		// thrown.
		Node node = this.mRuleSet.findNode(path);
		if (node == null) {
			throw new EngineNodeException(path, "NO_SUCH_RULE_OR_RULEBLOCK", new Object[]{path});
		}

		// A RuleBlock is handed to the dispatcher; a single Rule is called directly without the
		// dispatcher.
		RuleBlock ruleBlock = node.asParent();
		if (ruleBlock != null) {
			if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
				mTraceLgr.trace(
					TraceLevel.MAX,
					"ACT_Internal",
					ACT_ENGINE,
					new StringBuffer("Forwarding event ").
						append(TraceUtil.toID(event)).
						append(" - ").
						append(event).
						append(" to ruleBlock ").
						append(path).toString());
			}
			ret = mDispatcher.processEvent(ruleBlock, event, ec);
		} else {
			IRule rule = node.asRule();
			if (rule != null) {
				if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
					mTraceLgr.trace(
						TraceLevel.MAX,
						"ACT_Internal",
						ACT_ENGINE,
						new StringBuffer("Forwarding event ").
							append(TraceUtil.toID(event)).
							append(" ").
							append(event).
							append(" to rule ").
							append(path).toString());
				}
				String evtType = event.getType();
				String typeID = evtType;
				// Look up the EventProcessor for the event's type,
				// falling back to the IEvent.NO_TYPE processor,
				// which accepts any event.
				Map procMap = rule.getEventTypedProcessors();
				// For example, an event of type "X" on a rule with processors only for
				// IEvent.NO_TYPE is accepted, and the trace reports NO_TYPE as the processor used.
				IEventProcessor processor = (IEventProcessor)procMap.get(typeID);
				if (processor == null) {
					typeID = IEvent.NO_TYPE;
					processor = (IEventProcessor)procMap.get(typeID);
				}

				// Having no matching processor is not an error; the event is skipped and false is
				// returned.
				if (processor == null) {
					if (mLgr.isTraceable(TraceLevel.MIN)) {
						mLgr.trace(
							TraceLevel.MIN,
							CLASSNAME,
							"forwardEvent",
							new StringBuffer(path).
								append(" does not accept events of type ").
								append(evtType).toString());
					}
				} else {
					// We can send the event to be processed!
					if (mLgr.isTraceable(TraceLevel.MIN)) {
						StringBuffer buf = new StringBuffer(path);
						buf.append(" is using EventProcessor[").append(typeID);
						buf.append("] for type ").append(evtType);
						mLgr.trace(
							TraceLevel.MIN,
							CLASSNAME,
							"forwardEvent",
							buf.toString());
					}
					// The processor lookup only decides eligibility and trace output; the rule
					// itself receives the event.
					ret = rule.processEvent(event, ec);
				}
			} else {
				// The node is neither a RuleBlock nor a Rule
				throw new EngineException("RULE_OR_RULEBLOCK_NAME_REQUIRED", new Object[]{path});
			}
		}
		if (mTraceLgr.isTraceable(TraceLevel.MAX)) {
			mTraceLgr.trace(
				TraceLevel.MAX,
				"ACT_Internal",
				ACT_ENGINE,
				new StringBuffer("Event processed: ").
					append(ret).
					append(" for ").
					append(TraceUtil.toID(event)).toString());
		}
		mLgr.exit(TraceLevel.MID, CLASSNAME, "forwardEvent", ret);
		return ret;
	}

	
	/**
	 * Shutdown this engine.
	 * Waits for the events being processed, stops the timer
	 * and clears the ruleset.
	 */
	public void shutdown() throws EngineException, InterruptedException {

		mLgr.entry(TraceLevel.MIN, CLASSNAME, "shutdown");

		// The check-and-set of mShutdown is under the same lock as the event counter, so only one
		// shutdown can proceed.
		synchronized (this.mActiveThreadCountLock) {

			// Predicate:
			// This is a synchronized block so only one thread can test this variable
			// at a time
			if (mShutdown) {
				// we've been shutdown, so throw error;
				// the engine cannot be shut down twice.
				EngineException ex = new EngineException("ENGINE_SHUTDOWN");
				mLgr.exception(
					LogLevel.ERROR,
					TraceLevel.MIN,
					CLASSNAME,
					"shutdown",
					ex);
				throw ex;
			}

			// This thread has won the predicate test & can now perform its operation.
			mShutdown = true;

			// we can proceed once our count of active threads processing events
			// hits zero
			while (mProcessEvents > 0) {
				try {
					mActiveThreadCountLock.wait();
				} catch (InterruptedException ie) {
					// Resetting the flag lets events be accepted again and allows shutdown() to be
					// retried. The original InterruptedException is rethrown; the EngineException
					// is only logged.
					mShutdown = false;
					// The timer is not shut down, because
					// we cannot prove that all processing
					// has stopped.

					EngineException ex =
						new EngineException("ENGINE_SHUTDOWN_INTERRUPTED", ie);
					mLgr.exception(
						LogLevel.ERROR,
						TraceLevel.MIN,
						CLASSNAME,
						"shutdown",
						ex);
					// rethrow
					throw ie;
				}
			}

		} // end synchronized block
		// The timer is stopped only after all in-flight events have finished. Timer failures are
		// logged and do not stop the shutdown.
		if (timerSupport) {

			try {
				// Stop the timer
				mTimer.shutdown();
			} catch (Throwable t) {
				// only logged
				mLgr.exception(
					LogLevel.ERROR,
					TraceLevel.MIN,
					CLASSNAME,
					"shutdown",
					t);
			}
		}

		// After this the engine holds an empty default rule set, and processEvent() rejects every
		// call because mShutdown stays true.
		clearRuleSet();

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "shutdown");

	}

	/*=======================================================================
	 * Object Support Methods
	 *=======================================================================*/

	/**
	 * Object.toString() implementation for debug and trace purposes
	 */
	public synchronized String toString() {

		StringBuffer buf = new StringBuffer(getClass().getName());

		buf.append("[");

		buf.append("ruleSet=").append(mRuleSet);
		buf.append(", dispatcher=").append(mDispatcher);
		buf.append(", copyProvidedRuleset=").append(this.mCopyProvidedNodes);
		buf.append(", timerSupport=").append((mTimer != null));
		buf.append(", eventsBeingProcessed=").append(this.mProcessEvents);
		buf.append(
			", exceptionListener=").append(
				(mExListener == null) ? "default" : "custom");
		buf.append(", shutdown=").append(this.mShutdown);

		buf.append("]");

		return buf.toString();

	} // end toString()

	/*=======================================================================
	 *           Private and Protected Implementation Methods
	 *           ============================================
	 *=======================================================================*/

	/**
	 * Configures the engine from the given properties:
	 * creates the timer if timer support is enabled
	 * and reads whether provided nodes are copied.
	 */
	private void configure(Properties props, HashMap utilities)
		throws EngineException {

		mLgr.entry(TraceLevel.MIN, CLASSNAME, "configure", props);

		// Timer support is on by default, but may be turned off
		timerSupport =
			Boolean
				.valueOf(
					props.getProperty(TIMER_SUPPORT, "true"))
				.booleanValue();

		if (timerSupport) {

			try {
				// Requires mCtx to be set already, which the constructor does before calling
				// configure().
				mTimer = ACTTimerFactory.createTimer(mCtx, props, utilities);
			} catch (Exception e) {
				throw new EngineException("NO_TIMER_FOR_ENGINE", e);

			}
			// the createTimer() method should have thrown the exception
			// above, this just becomes safe coding
			if (mTimer == null) {
				throw new EngineException("NULL_TIMER");
			}
		}

		// Override the default for copying provided rulesets
		String s = props.getProperty(COPY_PROVIDED_NODES,
			"false");
		// Same parsing as above: "TRUE" enables copying, while "1" leaves it off.
		mCopyProvidedNodes = Boolean.valueOf(s).booleanValue();

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "configure");

	}

	/**
	 * Resets the engine to an empty default RuleSet and dispatcher.
	 */
	private void reinit() {

		mLgr.entry(TraceLevel.MID, CLASSNAME, "reinit");

		try {

			// Clearing first means a failed construction leaves null fields, never the previous
			// rule set or dispatcher. The EngineException is only logged.
			mRuleSet = null;
			mDispatcher = null;
			mRuleSet = new RuleSet(mCtx, "default");
			// The default rule set is bound to this engine like any rule set installed later.
			mRuleSet.assignEngine(this);

			mDispatcher = new FlatDispatcher(mCtx);

		} catch (EngineException eex) {

			mLgr.exception(TraceLevel.MIN, CLASSNAME, "reinit", eex);

		} // end try/catch

		mLgr.exit(TraceLevel.MID, CLASSNAME, "reinit");

	} // end reinit()

	/**
	 * Synchronized access is not an issue here.
	 * All of the methods that call here have their own
	 * synchronization allocations.
	 */
	private void rebuildDispatcher() {

		mLgr.entry(TraceLevel.MID, CLASSNAME, "rebuildDispatcher");

		// The dispatcher is rebuilt from the whole current tree after every structural change, and
		// the reference is replaced rather than modified.
		mDispatcher = new FlatDispatcher(mCtx, mRuleSet);

		mLgr.exit(TraceLevel.MID, CLASSNAME, "rebuildDispatcher");

	} // end rebuildDispatcher()

	private void loadNode(Node item) throws EngineNodeException {

		mLgr.entry(TraceLevel.MID, CLASSNAME, "loadNode");

		// Loading resolves against the parent's scope, so the parent must be set before this is
		// called.
		Loader ldr = new Loader(mCtx, item.getParent().getScope());
		item.accept(ldr);

		mLgr.exit(TraceLevel.MID, CLASSNAME, "loadNode");
	}

	private void unloadNode(Node item) throws EngineNodeException {

		mLgr.entry(TraceLevel.MID, CLASSNAME, "unloadNode");

		Unloader unloader = new Unloader(mCtx);
		item.accept(unloader);
		// Unload errors are reported to the exception listener instead of being thrown; only an
		// EngineNodeException from accept() propagates.
		EngineCollectionException errors = unloader.getException();
		if (!errors.getContributingExceptions().isEmpty()) {
			handleEngineException(errors);
		}

		mLgr.exit(TraceLevel.MID, CLASSNAME, "unloadNode");
	}

	private void activateNode(Node item, Activator activator)
		throws EngineNodeException {

		mLgr.entry(TraceLevel.MID, CLASSNAME, "activateNode");

		// Errors are collected in the activator; the caller reads them afterwards.
		item.accept(activator);

		mLgr.exit(TraceLevel.MID, CLASSNAME, "activateNode");
	}

	/**
	 * Adds a node that belongs to another rule set;
	 * the node is either copied or moved into this
	 * engine's rule set, depending on mCopyProvidedNodes.
	 */
	private synchronized void add(
		String relative_qualified_name,
		IRuleSet ruleset,
		Adder adder)
		throws EngineException {

		if (mLgr.isTraceable(TraceLevel.MIN)) {
			String sRuleSet = (ruleset == null) ? null : ruleset.toString();
			mLgr.entry(
				TraceLevel.MIN,
				CLASSNAME,
				"add",
				new Object[] { relative_qualified_name, sRuleSet, adder });
		}

		// Find the provided node
		Node src = ((RuleSet)ruleset).findNode(relative_qualified_name);
		if (src == null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NO_PROVIDED_NODE",
				new Object[] { relative_qualified_name });
		}

		// If its container node is in use (engine), then reject
		// as an invalid request.
		if (src.getParent().getScope().getEngine() != null) {
			throw new EngineNodeException(
				relative_qualified_name,
				"NODE_IN_USE",
				new Object[] { relative_qualified_name });
		}

		// find the path of the provided node's parent
		String containerPath =
		src.getParent().getScope().getPath();

		// The parent is looked up by the requested name, but the error below reports the source
		// container's path.
		RuleBlock trg = mRuleSet.findParentOf(relative_qualified_name);

		if (trg == null) {
			throw new EngineNodeException(
				containerPath,
				"NO_ENGINE_NODE",
				new Object[] { containerPath });
		}

		// we found our target container, does anything exist locally?
		Node localNode =
			trg.getNode(relative_qualified_name.substring(containerPath.length()));
		if (localNode != null) {
			// can't add, so uniqueness constraint violation
			throw new EngineNodeException(
				relative_qualified_name,
				"DUPLICATE_NODE",
				new Object[] { relative_qualified_name });
		}

		// ...but the sibling node must exist (after/before cases)
		adder.assertSiblingExists(trg);

		// OK, we can add it now; copy it if mCopyProvidedNodes is set
		Node newNode = null;
		// Copying leaves the source rule set untouched; otherwise the source node is detached and
		// moved into trg.
		if (this.mCopyProvidedNodes) {
			// swap in the copy
			newNode = src.copy(trg);

		} else {
			// node swap
			newNode = src;
			newNode.removeFromParent();
			newNode.setParent(trg);

		}

		// A load failure propagates before the try, so no unload is attempted for it.
		loadNode(newNode);

		boolean addCompleted = false;
		try {
			synchronized (this.mRuleSet) {
				adder.add(newNode);
				addCompleted = true;
			}
		} finally {
			// Unlike replace(), a failed add leaves the existing tree unchanged apart from
			// unloading the new node.
			if (!addCompleted) {
				// the addition failed, so unload the loaded node
				try {
					unloadNode(newNode);
				} catch (Throwable t) {
					// log and continue
					mLgr.exception(
						TraceLevel.MIN,
						CLASSNAME,
						"add",
						t);
				}
			}
		}

		Activator activator = new Activator(mCtx);
		activateNode(newNode, activator);

		rebuildDispatcher();
		EngineCollectionException errors = activator.getException();
		// Any errors during activation will be returned to the caller;
		// the node stays installed, but was unable to activate completely.
		if (!errors.getContributingExceptions().isEmpty()) {
			throw errors;
		}

		mLgr.exit(TraceLevel.MIN, CLASSNAME, "add");
	}

	/**
	 * Adds a node at the end of its parent
	 */
	private class Adder {

		// ===== <Debug> =====

		private static final String COPYRIGHT = "\n\n(C) Copyright Example Corp. 2006.\n\n";

		// ===== </Debug> =====

		public void assertSiblingExists(RuleBlock trg)
			throws EngineNodeException {
			// no sibling to resolve, so return
			return;
		}

		/**
		 * Appends the node at the end of its parent.
		 */
		public void add(Node src) throws EngineNodeException {
			src.addToParent();
		}

		public String toString() {
			return "add";
		}

	}

	/**
	 * Adds a node after a sibling
	 */
	private class AddAfter extends Adder {

		// ===== <Debug> =====

		private static final String COPYRIGHT = "\n\n(C) Copyright Example Corp. 2006.\n\n";

		// ===== </Debug> =====

		protected String mSibling;

		public AddAfter(String sibling) {

			super();

			mSibling = sibling;
		}

		public void assertSiblingExists(RuleBlock trg)
			throws EngineNodeException {

			// ensure the sibling node exists in the parent
			Node sibling = trg.getNode(mSibling);
			if (sibling == null) {
				String siblingPath = trg.qualifyNodeName(mSibling);
				throw new EngineNodeException(
					siblingPath,
					"NO_ENGINE_NODE",
					new Object[] { siblingPath });
			}
		}

		public void add(Node src) throws EngineNodeException {
			src.addToParentAfter(mSibling);
		}

		public String toString() {
			return "addAfter";
		}
	}

	/**
	 * Adds a node before a sibling
	 */
	private class AddBefore extends AddAfter {

		// ===== <Debug> =====

		private static final String COPYRIGHT = "\n\n(C) Copyright Example Corp. 2006.\n\n";

		// ===== </Debug> =====

		public AddBefore(String sibling) {

			// AddBefore extends AddAfter to reuse the sibling check; only the insertion position
			// differs.
			super(sibling);
		}

		public void add(Node src) throws EngineNodeException {
			src.addToParentBefore(mSibling);
		}

		public String toString() {
			return "addBefore";
		}
	}

}
