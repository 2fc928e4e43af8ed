package com.ibm.correlation;

import com.ibm.correlation.engine.ExecutionData;
import com.ibm.correlation.engine.RuleBlock;

import java.util.Map;

/**
 * A rule, written by the application. A rule is a {@link com.ibm.correlation.engine.Node}
 * whose asRule() returns itself.
 */
public interface IRule
{
    /**
     * @return the rule's name within its block
     */
    String getName();

    /**
     * @return the block that holds the rule
     */
    RuleBlock getParent();

    /**
     * Takes the resources the rule needs; called when the rule enters an engine.
     *
     * @throws EngineNodeException the rule cannot be loaded
     */
    void load() throws EngineNodeException;

    /**
     * Gives back the rule's resources; called when the rule leaves an engine.
     *
     * @throws EngineNodeException the rule could not be unloaded
     * @throws EngineCollectionException several parts of the rule could not be unloaded
     */
    void unload() throws EngineNodeException, EngineCollectionException;

    /**
     * Called once the rule set is loaded, for the rule to start its time-based work.
     *
     * @throws EngineNodeException the activation cannot be scheduled
     */
    void scheduleActivation() throws EngineNodeException;

    /**
     * @return the rule's processors, keyed by event type ({@link IEvent#NO_TYPE} for any type)
     */
    Map getEventTypedProcessors();

    /**
     * Processes an event sent to this rule by name.
     *
     * @param event the event
     * @param data the execution data of this event's processing
     * @return true when the event led to any execution
     * @throws EngineException the processing failed
     */
    boolean processEvent(IEvent event, ExecutionData data) throws EngineException;
}
