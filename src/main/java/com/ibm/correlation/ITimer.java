package com.ibm.correlation;

import com.ibm.correlation.engine.IEngineExceptionListener;

/**
 * The engine's timer, which wakes up its callers after a delay.
 */
public interface ITimer
{
    /**
     * Schedules a wake-up.
     *
     * @param delayMillis the delay in milliseconds, at least 1
     * @param wakeUp the object to wake up
     * @param data the data handed to its wakeUp method
     */
    void addWakeUp(long delayMillis, IWakeUp wakeUp, Object data);

    /**
     * Cancels the wake-up of the given object, if it has not fired yet.
     *
     * @param wakeUp the object
     */
    void removeWakeUp(IWakeUp wakeUp);

    /**
     * Stops the timer; wake-ups still waiting are dropped.
     */
    void shutdown();

    /**
     * @param listener the listener that the errors of wake-ups are reported to
     */
    void setEngineExceptionListener(IEngineExceptionListener listener);

    /**
     * Stops the reporting of the errors of wake-ups.
     */
    void clearEngineExceptionListener();
}
