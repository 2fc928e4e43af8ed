package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.ITimer;

/**
 * The engine as its rules reach it, through
 * <code>getParent().getScope().getEngine()</code>.
 */
public interface IEngineInternal
{
    /**
     * Hands the errors to the engine's exception listener, if one is set.
     *
     * @param ex the errors
     */
    void handleEngineException(EngineCollectionException ex);

    /**
     * @return the context the engine was created with
     */
    ACTContext getContext();

    /**
     * @return the engine's timer, or null when timer support is off
     */
    ITimer getTimer();

    /**
     * @param key the key the application stored the value under
     * @return the value, or null
     */
    Object getExternalContext(Object key);

    /**
     * Sends an event to the rule or rule block of the given path, within the
     * processing of the given execution data.
     *
     * @param path the node's path
     * @param event the event
     * @param data the execution data of the processing under way
     * @return true when the event led to any execution
     * @throws EngineException the node is unknown or the processing failed
     */
    boolean forwardEvent(String path, IEvent event, ExecutionData data) throws EngineException;
}
