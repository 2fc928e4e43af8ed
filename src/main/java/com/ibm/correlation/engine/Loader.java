/*
 * Loads every rule of an engine tree in preorder and gives each shared variable the scope of the
 * block that encloses it. The tree walker calls startVisit and completeVisit around each
 * RuleBlock, and the scope stack follows that nesting. Each rule that loads is recorded so that a
 * later failure can back it out. When a load or initialization fails, unwind unloads the loaded
 * rules in reverse order, reports any unload failures to the engine, and then the original
 * exception is rethrown.
 */
package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRule;
import com.ibm.correlation.IScope;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Engine visitor to load all rules in developer's definition order
 * 
 */
public class Loader implements IPreorderVisitor
{
    private static final String COPYRIGHT = "\n" +
        "Licensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - Use, duplication\n" +
        "or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    private static final String CLASSNAME = Loader.class.getName();
    private static final String PACKAGENAME = Loader.class.getPackage().getName();



    private ILogger mLgr;

    /**
     * Scopes with the innermost at the front; startVisit pushes and completeVisit pops, so
     * getFirst is the current block's scope and getLast the outermost.
     */
    private LinkedList mScopeStack;
    /**
     * Rules loaded so far, newest at the front, so unwind unloads them in the reverse of their
     * load order.
     */
    private LinkedList mRuleStack;



    /**
     * Create a Loader instance
     * <p>
     * @param context
     **/
    public Loader(ACTContext context)
    {
        mLgr = context.getLogger(PACKAGENAME);
        mLgr.entry(TraceLevel.MID, CLASSNAME, "ctor", context);

        mScopeStack = new LinkedList();
        mRuleStack = new LinkedList();

        mLgr.exit(TraceLevel.MID, CLASSNAME, "ctor");
    }



    /**
     * Create a Loader instance
     * <p>
     * @param context
     * @param scope
     **/
    public Loader(ACTContext context, IScope scope)
    {
        this(context);

        // Block scopes are pushed at the front, so this scope stays at the end and is what unwind
        // reaches through getLast.
        mScopeStack.add(scope);
    }



    public void visit(SharedVariable sharedVar) throws EngineNodeException
    {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "visit", sharedVar.getName());
        // The variable belongs to the block being visited, which is the scope at the front of the
        // stack.
        try { sharedVar.initialize((IScope) mScopeStack.getFirst()); }
        catch (EngineNodeException e)
        {
            mLgr.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "visit", e);
            // Back out the rules already loaded before the failure goes up to the caller.
            unwind();
            throw e;
        }
        mLgr.exit(TraceLevel.MID, CLASSNAME, "visit");
    }



    public void visit(IRule rule) throws EngineNodeException
    {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "visit", rule.getName());
        try { rule.load(); }
        catch (EngineNodeException e)
        {
            mLgr.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "visit", e);
            unwind();
            throw e;
        }
        // Recorded only after load succeeds, so a failing rule is never unloaded by unwind.
        mRuleStack.addFirst(rule);
        mLgr.exit(TraceLevel.MID, CLASSNAME, "visit");
    }



    public void startVisit(RuleBlock block) throws EngineNodeException
    {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "startVisit", block.getName());
        mScopeStack.addFirst(block.getScope());
        mLgr.exit(TraceLevel.MID, CLASSNAME, "startVisit");
    }



    public void completeVisit(RuleBlock block) throws EngineNodeException
    {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "completeVisit", block.getName());
        // Pops the scope pushed by the matching startVisit; calls must be balanced or later
        // variables get the wrong scope.
        mScopeStack.removeFirst();
        mLgr.exit(TraceLevel.MID, CLASSNAME, "completeVisit");
    }



    private void unwind()
    {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "unwind");

        if (mRuleStack.isEmpty() == false)
            mLgr.log(LogLevel.INFO, CLASSNAME, "unwind", Catalog.getMessage("BACKOUT_LOAD"));

        EngineCollectionException e =
            new EngineCollectionException("LOAD_FAILED");

        // Each unload failure is kept, with nested collections flattened into single contributors,
        // so one failure does not stop the rest of the backout.
        while (mRuleStack.isEmpty() == false)
            try { ((IRule)mRuleStack.removeFirst()).unload(); }
            catch (EngineNodeException x)
            { e.addContributingException(x); }
            catch (EngineCollectionException x)
            {
                Iterator iter = x.getContributingExceptions().iterator();
                while (iter.hasNext())
                    e.addContributingException((Throwable) iter.next());
            }

        // The engine hears of unload failures only if at least one happened; the original load
        // failure is still rethrown by the caller of unwind.
        if (e.getContributingExceptions().isEmpty() == false)
            ((IScope) mScopeStack.getLast()).getEngine().handleEngineException(e);

        mLgr.exit(TraceLevel.MID, CLASSNAME, "unwind");
    }
}
