package com.ibm.correlation;

/**
 * What a timer wakes up after a delay.
 */
public interface IWakeUp
{
    /**
     * @param data the data given when the wake-up was scheduled
     * @throws EngineException the wake-up failed; the error goes to the engine's exception listener
     */
    void wakeUp(Object data) throws EngineException;
}
