package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IEventProcessor;
import com.ibm.correlation.IRule;
import com.ibm.correlation.IScope;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.util.Formatting;
import com.ibm.correlation.util.TraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used internally by the engine to dispatch event processing
 * to all the components that have been compiled on the given rule set.
 */
public final class FlatDispatcher implements IEventProcessor
{
    private static final String ACT_DISPATCHER = "Dispatcher: ";
    private static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n(C)Copyright Example Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

    private static final String CLASSNAME = FlatDispatcher.class.getName();
    private static final String PACKAGENAME = FlatDispatcher.class.getPackage().getName();

    protected final ILogger logger;
    protected final ILogger traceLogger; // For messages destined to txt file. Starts with "rulewriter".

    private final ACTContext mContext;

/**
 * Map of rule processors keyed by the event type.
 * {@link java.lang.String} --> {@link RuleProcessor}
 */
    HashMap type_rules;

    /**
     * With no rule set, type_rules stays empty. Every event then finds no processor, and
     * processEvent returns false.
     */
    public
    FlatDispatcher(ACTContext context) {
        mContext = context;
        logger = mContext.getLogger(PACKAGENAME);
        traceLogger = mContext.getLogger("com.ibm.correlation.rulewriter");
        type_rules = new HashMap();
    }

    public
    FlatDispatcher(ACTContext context, RuleSet ruleSet)
    {
        mContext = context;
        logger = mContext.getLogger(PACKAGENAME);
        traceLogger = mContext.getLogger("com.ibm.correlation.rulewriter");

        // Fills type_rules by visiting the rule set in preorder. Rule order is preserved inside
        // each RuleProcessor.
        type_rules = new HashMap();
        try {
            ruleSet.accept( new Visitor() );
        }
        catch (EngineNodeException e) {}
    }

/**
 * Processes an event with all rule blocks dispatched to this dispatcher.
 */
	public boolean
	processEvent(
		IEvent event,
		ExecutionData edat )
			throws EngineException
    {
		// A null rule block means every rule block is traversed.
		return( processEvent(null, event, edat) );
	}

	/**
	 * Delivers the given event to the rule blocks for processing.
	 * If the given rule block is null, then all rule blocks are traversed.
	 * Otherwise, only the given rule block (if any) will be traversed.
	 */
	public boolean
	processEvent(
		RuleBlock ruleBlock,
		IEvent event,
		ExecutionData edat )
			throws EngineException
    {
        if (logger.isTraceable(TraceLevel.MID)) {
            IScope scope;
            if (ruleBlock==null) { scope = null; } else { scope = ruleBlock.getScope(); }
            logger.entry(TraceLevel.MID, CLASSNAME, "processEvent", new Object[] { scope, TraceUtil.toID(event), edat });
        }
        boolean rc = false;
        RuleProcessor eventProcessor;
        String eventType;

        eventType = event.getType();
        // Tries the event's own type first and falls back to NO_TYPE. For example, an event of
        // type "A" with no "A" entry uses the NO_TYPE processor.
        eventProcessor = (RuleProcessor) type_rules.get(eventType);
        // typeID is the event type whose rule processor is used: the event's own
        // type, or NO_TYPE when no rule processor exists for that type.
        String typeID;
        typeID = eventType;
        if (eventProcessor == null) {
            typeID = IEvent.NO_TYPE;
            eventProcessor = (RuleProcessor) type_rules.get(typeID);
        }

        // No processor for the type or for NO_TYPE is not an error; the event is ignored and false
        // is returned.
        if (eventProcessor == null) {
            if (logger.isTraceable(TraceLevel.MIN)) {
				logger.trace(TraceLevel.MIN, CLASSNAME, "processEvent", "No EventProcessors found for " + eventType);
			}
        } else {
			if (logger.isTraceable(TraceLevel.MIN)) {
				logger.trace(TraceLevel.MIN, CLASSNAME, "processEvent", "Using EventProcessor[" + typeID + "] for " + eventType);
			}
			if (logger.isTraceable(TraceLevel.MAX)) {
				logger.trace(TraceLevel.MAX, CLASSNAME, "processEvent", "EventProcessor details: " + eventProcessor.toShortString());
			}
            try {
                // Failures are recorded on edat rather than thrown from here. A Throwable that is
                // not an EngineException is wrapped as ENGINE_INTERNAL_ERROR.
                rc = eventProcessor.processEvent(ruleBlock, event, edat);
            } catch (EngineException ee) {
                logger.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "processEvent", ee);
                edat.addException (ee);
            } catch (Throwable t) {
                logger.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "processEvent", t);
                edat.addException (new EngineException ("ENGINE_INTERNAL_ERROR", t));
            }

            // Throws whatever collection exception edat holds after processing. Errors recorded by
            // single event processors therefore surface here, even though they were caught inside
            // the loop.
            if (edat.getCollectionException() != null) {
            	throw edat.getCollectionException();
            }
        }
        logger.exit(TraceLevel.MID, CLASSNAME, "processEvent", rc);
        return rc;
    }

    public String
    toString() {
        StringBuffer buffer = new StringBuffer(this.getClass().getName());
        buffer.append("[type_rules=").append(Formatting.formatMap(type_rules));
        buffer.append("]");
        return(buffer.toString());
    }

//==================================================================
// Visitor class used to dispatch the rule set based on event type
//==================================================================
    private class
    Visitor implements IPreorderVisitor
    {
        private static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n(C)Copyright Example Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

        final String CLASSNAME = FlatDispatcher.CLASSNAME + "$Visitor";

        /**
         * Stack of the rule blocks enclosing the current rule, outermost first; ruleblocks_n
         * always equals its size.
         */
        ArrayList ruleblocks;
        int ruleblocks_n;

        public
        Visitor() {
            ruleblocks = new ArrayList();
            ruleblocks_n = 0;
        }

        public void
        startVisit(RuleBlock r) {
            ruleblocks.add(r);
            ++ruleblocks_n;
        }

        /**
         * Pops the stack. The completed block must be the one on top, so start and complete calls
         * have to nest properly.
         */
        public void
        completeVisit(RuleBlock o) {
            --ruleblocks_n;
            if (o != ruleblocks.get(ruleblocks_n))
                throw new IllegalArgumentException();
            ruleblocks.remove(ruleblocks_n);
        }

        public void
        visit(IRule r) {
            if (logger.isTraceable(TraceLevel.MID)) {
                logger.entry(TraceLevel.MID, CLASSNAME, "visit", r.getName());
            }

            // Maps each event type the rule handles to its processor. The NO_TYPE key holds the
            // rule's untyped processor, if it has one.
            Map eventTypedProcessors = r.getEventTypedProcessors();
            IEventProcessor noTypeProcessor =
				(IEventProcessor) eventTypedProcessors.get(IEvent.NO_TYPE);

            RuleProcessor ruleProcessor = null;
            Map.Entry entry = null;

            for (Iterator rtitr=eventTypedProcessors.entrySet().iterator();rtitr.hasNext();)
            {
                entry = (Map.Entry) rtitr.next();

                String eventType = (String) entry.getKey();

                if (logger.isTraceable(TraceLevel.MAX)) {
                    logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Processing eventType: " + eventType);
                }

                // A type seen for the first time needs a new RuleProcessor before this rule's
                // processor can be added to it.
                ruleProcessor = (RuleProcessor) type_rules.get(eventType);
                if (ruleProcessor == null)
                {
                	// If the ruleProcessor is not found and the eventType is not NO_TYPE
                	// then the existing NO_TYPE ruleProcessor is cloned; if there is no
                	// NO_TYPE ruleProcessor an empty one is created. If the eventType is
                	// NO_TYPE then the NO_TYPE ruleProcessor is created.
                    if (eventType != IEvent.NO_TYPE) {
                    	RuleProcessor eventProcessorNT =
							(RuleProcessor) type_rules.get(IEvent.NO_TYPE);
                    	if (eventProcessorNT != null) {
                	    	// Cloning carries over, in order, every NO_TYPE processor added by
                	    	// earlier rules. Events of the new type still reach untyped rules that
                	    	// were visited before the type first appeared.
                	    	ruleProcessor = new RuleProcessor(eventProcessorNT);
		                    logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Creating new rule processor as clone of RuleProcessor[NO_TYPE].");
                	    } else {
		                    ruleProcessor = new RuleProcessor(mContext);
                    		logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Creating new empty rule processor.");
                	    }
					} else {
                	    ruleProcessor = new RuleProcessor(mContext);
						logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Creating RuleProcessor[NO_TYPE].");
                	}
                    // Stored before adding, so the NO_TYPE loop below also covers types created by
                    // this rule.
                    type_rules.put(eventType, ruleProcessor);
                }

                // The NO_TYPE entry is added by the loop below, not here.
                if (eventType != IEvent.NO_TYPE) {
					logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Adding EventProcessor to RuleProcessor.");
					// Passes the live block stack. addEventProcessor copies it whenever it records
					// a new boundary.
					ruleProcessor.addEventProcessor((IEventProcessor)entry.getValue(), ruleblocks);
				}
            }

            // After adding all this rule's eventProcessors to their corresponding
            // rule processors, the noTypeProcessor (if any) is added to every
            // rule processor whose event type this rule does not handle itself.
            if (noTypeProcessor != null) {
				logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Populating the EventProcessor[NO_TYPE] to remaining rule processors.");
                // For example, a rule with {A: pA, NO_TYPE: pN} and type_rules keys {NO_TYPE, A,
                // B} adds pA to A, and pN to B and NO_TYPE. Each type therefore gets at most one
                // processor per rule.
                for (Iterator tritr=type_rules.keySet().iterator();tritr.hasNext();)
                {
                    String key = (String) tritr.next();
                    ruleProcessor = (RuleProcessor) type_rules.get(key);
                    // Types this rule handles with its own processor. NO_TYPE is removed so that
                    // the NO_TYPE rule processor also receives noTypeProcessor.
                    HashSet eventTypeProcessorCopy = new HashSet(eventTypedProcessors.keySet());
                    // take the noType processor out first.
                    eventTypeProcessorCopy.remove(IEvent.NO_TYPE);

                    if (!eventTypeProcessorCopy.contains(key)) {
						logger.trace(TraceLevel.MAX, CLASSNAME, "visit", "Adding EventProcessor[NO_TYPE] to RuleProcessor[" + key + "]");
						ruleProcessor.addEventProcessor(noTypeProcessor, ruleblocks);
					}
                }
            }

            logger.exit(TraceLevel.MID, CLASSNAME, "visit");
        }


        public void
        visit(SharedVariable s) {
            // Nothing to dispatch for shared variables.
        }
    }

    /**
     * Marks that, from eventProcessors index idx onward, processors run inside the rule blocks in
     * blocks, outermost first and innermost last. A boundary holds until the next boundary's idx.
     */
    protected static class
    BlockBoundary {

        private static final String COPYRIGHT = "\n\n(C) Copyright Example Vendor 2006.\n\n";

        int idx;
        ArrayList blocks;

        public
        BlockBoundary(int idx, ArrayList blocks) {
            this.idx = idx;
            this.blocks = blocks;
        }

        public int
        getIndex() { return idx; }

        public ArrayList
        getBlocks() { return blocks; }

        public String
        toShortString(){
            StringBuffer buffer = new StringBuffer(this.getClass().getName());
            buffer.append("[idx=").append(idx);
            buffer.append(", blocks=[");
			// List the names of all rule blocks in the hierarchy
			if (!blocks.isEmpty()) {
				buffer.append(((RuleBlock)blocks.get(0)).getName());
			}
			for(int i=1;i<blocks.size();i++) {
				buffer.append(", ").append(((RuleBlock)blocks.get(i)).getName());
			}
			buffer.append("]");
            buffer.append(" ]");
            return(buffer.toString());
        }

        public String
        toString() {
            StringBuffer buffer = new StringBuffer(this.getClass().getName());
            buffer.append("[idx=").append(idx);
            buffer.append(", blocks=").append(Formatting.formatCollection(blocks));
            buffer.append("]");
            return(buffer.toString());
        }
    }

    /**
     * Ordered event processors for one event type. blockBoundaries records each index where the
     * enclosing block stack changes, and its idx values increase.
     */
    protected static class
    RuleProcessor {
        private static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n(C)Copyright Example Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

        private static final String CLASSNAME = RuleProcessor.class.getName();
        private static final String PACKAGENAME = RuleProcessor.class.getPackage().getName();

        public static final String lineFeed = System.getProperty("line.separator");

        protected final ILogger logger;
        protected final ILogger traceLogger; // For messages destined to txt file. Starts with "rulewriter".

        protected ArrayList eventProcessors;
        protected ArrayList blockBoundaries;

        public
        RuleProcessor(ACTContext context) {
            eventProcessors = new ArrayList();
            blockBoundaries = new ArrayList();

            logger = context.getLogger(PACKAGENAME);
            traceLogger = context.getLogger("com.ibm.correlation.rulewriter");
        }

        // Creates a rule processor holding copies of the event processor and
        // block boundary lists of the given rule processor.
        public
        RuleProcessor(RuleProcessor noTypeRuleProcessor) {
            eventProcessors = new ArrayList();
            blockBoundaries = new ArrayList();

            // first take care of all the log definitions
            logger        = noTypeRuleProcessor.logger;
            traceLogger   = noTypeRuleProcessor.traceLogger;

            for(int i=0;i<noTypeRuleProcessor.eventProcessors.size();i++) {
                eventProcessors.add(noTypeRuleProcessor.eventProcessors.get(i));
            }
            for(int i=0;i<noTypeRuleProcessor.blockBoundaries.size();i++) {
                blockBoundaries.add(noTypeRuleProcessor.blockBoundaries.get(i));
            }

        }

        public boolean
        processEvent(
        	IEvent			event,
    		ExecutionData	edat )
                                    throws EngineException {
            return( processEvent(null, event, edat) );
        }

        /**
         * Processes event for a given block.
         * If the given block is null, then the event is processed by all
         * event processors. Otherwise, only the event processors within
         * the boundaries of the given block are used.
         */
        public boolean
        processEvent(
        	RuleBlock		ruleBlock,
        	IEvent			event,
    		ExecutionData	edat )
                                        throws EngineException
        {
            if (logger.isTraceable(TraceLevel.MID)) {
                IScope scope;
                if (ruleBlock==null) { scope = null; } else { scope = ruleBlock.getScope(); }
				logger.entry(TraceLevel.MID, CLASSNAME, "processEvent", new Object[] { scope, TraceUtil.toID(event), edat });
			}
            int startIndex = 0;
            // Used only for exit command 1, and only moves forward, because procIndex only grows.
            int startingBlockBoundaryIndex = 0;
            int endIndex = eventProcessors.size();
            int blockBoundaryListSize = blockBoundaries.size();
            boolean rc = false;

            if (ruleBlock != null) {
                // Nothing is processed unless a boundary of the given block is found.
                startIndex = endIndex;
                int firstBoundaryIndex = 0;
                for (int i=0; i<blockBoundaryListSize; ++i) {
                    BlockBoundary bb = (BlockBoundary) blockBoundaries.get(i);
                    if (bb.blocks.contains(ruleBlock)) {
                        startIndex = bb.idx;
                        firstBoundaryIndex = i;
                        break;
                    }
				}
                // The range ends at the first later boundary that no longer contains the block, or
                // at the end of the list. With boundaries at idx 0 [R], 2 [R,B] and 5 [R], block B
                // covers indexes 2 to 4.
                for (int i=firstBoundaryIndex+1; i<blockBoundaryListSize; ++i) {
                    BlockBoundary bb = (BlockBoundary) blockBoundaries.get(i);
                    if (!bb.blocks.contains(ruleBlock)) {
                        endIndex = bb.idx;
                        break;
                    }
				}
			}

            for (int procIndex = startIndex; procIndex < endIndex; ) {

                // Process the event with the current eventProcessor.
                IEventProcessor ruleSetEP;
                ruleSetEP = (IEventProcessor) eventProcessors.get(procIndex);
                // The results of all eventProcessors are ORed together so that a
                // true result from any one of them is passed on.
                try {
                    // ORed, so one true result makes the whole call return true. A failure is
                    // recorded on edat, and the next processor still runs.
                    rc |= ruleSetEP.processEvent(event, edat);
                } catch (EngineException ee) {
                    edat.addException (ee);
                } catch (Throwable t) {
                    edat.addException (new EngineException ("ENGINE_INTERNAL_ERROR", t));
                }

                // Exit command 2 aborts the event, exit command 1 aborts the
                // current rule block; otherwise go on with the next processor.
                if (edat.getExitCmd() == 2) {
                    if (traceLogger.isTraceable(TraceLevel.MAX)) {
	                    StringBuffer msg = new StringBuffer("Exiting rule set for event ").append(TraceUtil.toID(event));
                    	traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_DISPATCHER, msg.toString());
					}
                    break;
                }

                else if (edat.getExitCmd() == 1) {
                    // Cleared once honoured, so that it ends only the current rule block.
                    edat.setExitCmd(0);
                    if (traceLogger.isTraceable(TraceLevel.MAX)) {
	                    StringBuffer msg = new StringBuffer("Exiting rule block for event ").append(TraceUtil.toID(event));
                    	traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_DISPATCHER, msg.toString());
					}

                    BlockBoundary bb = null;
                    // blockBoundaries is non-empty here, because the first addEventProcessor
                    // always records a boundary at index 0.
                    BlockBoundary originalRBBSeen = (BlockBoundary)blockBoundaries.get(startingBlockBoundaryIndex);
                    // Finds the first boundary past procIndex. If there is none, everything left
                    // shares the current block stack and lies inside the aborted block, so the
                    // method returns.
                    while (originalRBBSeen.idx <= procIndex) {
                        if (logger.isTraceable(TraceLevel.MAX)) {
                        	StringBuffer msg = new StringBuffer("finding starting ruleBlock");
                        	msg.append(" - procIndex = ").append(procIndex).append("   lastRBBSeem = ").append(startingBlockBoundaryIndex);
                        	msg.append("   RBBListSize = ").append(blockBoundaryListSize).append("   bb[").append(startingBlockBoundaryIndex).append("] = ");
                        	msg.append(originalRBBSeen.toShortString());
	                    	logger.trace(TraceLevel.MAX, CLASSNAME, "processEvent", msg.toString());
						}

                        // Skip the boundaries that start at or before the current processor
                        if (++startingBlockBoundaryIndex == blockBoundaryListSize) {
                            // if we reach the end of the list then we are done.
                            logger.exit(TraceLevel.MID, CLASSNAME, "processEvent", rc);
                            return rc;
                        }
                        originalRBBSeen = (BlockBoundary)blockBoundaries.get(startingBlockBoundaryIndex);
					}

                    if (logger.isTraceable(TraceLevel.MAX)) {
                    	StringBuffer msg = new StringBuffer("found starting ruleBlock");
						msg.append(" - procIndex = ").append(procIndex).append("   lastRBBSeem = ").append(startingBlockBoundaryIndex);
						msg.append("   RBBListSize = ").append(blockBoundaryListSize).append("   bb[").append(startingBlockBoundaryIndex).append("] = ");
						msg.append(originalRBBSeen.toShortString());
						logger.trace(TraceLevel.MAX, CLASSNAME, "processEvent", msg.toString());
					}

                    // The boundary before this one is the one the current processor belongs to.
                    bb = (BlockBoundary)blockBoundaries.get(startingBlockBoundaryIndex-1);
                    // take the innermost RuleBlock of that boundary
                    RuleBlock originalRBTopFound = (RuleBlock)bb.blocks.get(bb.blocks.size()-1);

                    // Skips boundaries for blocks nested inside the aborted block. With boundaries
                    // at idx 0 [R], 2 [R,B], 3 [R,B,C] and 5 [R], an exit at index 2 resumes at
                    // index 5.
                    while((bb = (BlockBoundary)blockBoundaries.get(startingBlockBoundaryIndex)).blocks.contains(originalRBTopFound)){
                        // Skip the boundaries that are still inside the aborted rule block
                        startingBlockBoundaryIndex = startingBlockBoundaryIndex + 1;
                        if (startingBlockBoundaryIndex == blockBoundaryListSize) {
                            logger.exit(TraceLevel.MID, CLASSNAME, "processEvent", rc);
                            return rc;
                        }
					}
                    // Continue with the first processor after the aborted rule block.
                    procIndex = bb.idx;
                    logger.trace(TraceLevel.MAX, CLASSNAME, "processEvent", "found ending ruleBlock" + " - procIndex = " + procIndex + "   lastRBBSeem = " + startingBlockBoundaryIndex + "   RBBListSize = " + blockBoundaryListSize + "   bb[" + startingBlockBoundaryIndex + "] = " + bb.toShortString());
                } else
                    ++procIndex;
			}
            logger.exit(TraceLevel.MID, CLASSNAME, "processEvent", rc);
            return rc;
        }

        public void
        addEventProcessor(IEventProcessor eventProcessor, ArrayList blocks) {
            eventProcessors.add(eventProcessor);

            // Check to see whether we need to add this block boundary information
            // or we already know it.
            int size = blockBoundaries.size();
            // A boundary is recorded only when the block stack differs element-wise from the last
            // one. Three processors added under [R,B] give one boundary, at the first one's index.
            if ( !( size>0 && blocks.equals(((BlockBoundary)blockBoundaries.get(size-1)).getBlocks()) ) ) {
                // The stack is copied because the caller's list is the visitor's live stack, which
                // changes later.
                BlockBoundary bb = new BlockBoundary(eventProcessors.size()-1, new ArrayList(blocks) );
                blockBoundaries.add(bb);
            }
        }

        /**
         * One event processor or boundary per line; used only in MAX trace output.
         */
        public String
        toShortString(){
            StringBuffer buffer = new StringBuffer(this.getClass().getName());
            buffer.append(lineFeed).append(eventProcessors.size() + " - ").append("[eventProcessors=");
            // List all event processors, one per line
            if (!eventProcessors.isEmpty()) {
                buffer.append(eventProcessors.get(0).toString());
            }
            for(int i=1;i<eventProcessors.size();i++) {
                buffer.append(lineFeed).append(eventProcessors.get(i).toString());
            }
            buffer.append("] ]");
            buffer.append(lineFeed).append(blockBoundaries.size() + " - ").append("blocksBoundaries=[");
			// List all block boundaries, one per line
			if (!blockBoundaries.isEmpty()) {
				buffer.append(((BlockBoundary)blockBoundaries.get(0)).toShortString());
			}
			for(int i=1;i<blockBoundaries.size();i++) {
				buffer.append(lineFeed).append(((BlockBoundary)blockBoundaries.get(i)).toShortString());
			}
			buffer.append("] ]");
            return(buffer.toString());
        }

        public String
        toString() {
            StringBuffer buffer = new StringBuffer(this.getClass().getName());
            buffer.append("[eventProcessors=").append(Formatting.formatCollection(eventProcessors));
            buffer.append(", blockBoundaries=").append(Formatting.formatCollection(blockBoundaries));
            buffer.append("]");
            return(buffer.toString());
        }
    }
}
