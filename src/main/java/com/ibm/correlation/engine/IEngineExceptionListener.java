package com.ibm.correlation.engine;

import com.ibm.correlation.EngineCollectionException;

/**
 * Written by the application to hear of the errors that the engine and its timer
 * meet outside any call of the application, such as failed unloads and wake-ups.
 *
 * @see IEngine#setEngineExceptionListener(IEngineExceptionListener)
 */
public interface IEngineExceptionListener
{
    /**
     * @param ex the errors, gathered in one exception
     */
    void handleEngineException(EngineCollectionException ex);
}
