package com.ibm.correlation;

import com.ibm.correlation.engine.ExecutionData;

/**
 * Processes events of one type.
 */
public interface IEventProcessor
{
    /**
     * @param event the event
     * @param data the execution data of this event's processing
     * @return true when the event led to any execution
     * @throws EngineException the processing failed
     */
    boolean processEvent(IEvent event, ExecutionData data) throws EngineException;
}
