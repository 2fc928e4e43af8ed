package com.ibm.correlation;

import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.JdkLogger;

/**
 * The context that an application creates and hands to
 * {@link com.ibm.correlation.engine.ACTEngineFactory}; the engine and its parts
 * get their loggers from it.
 */
public class ACTContext
{
    /**
     * Creates a context whose loggers write to java.util.logging.
     */
    public
    ACTContext() {
    }

    /**
     * Returns the logger of the given name.
     *
     * @param name the logger's name, commonly a class or package name
     * @return a logger on java.util.logging
     */
    public ILogger
    getLogger(String name) {
        return new JdkLogger(name);
    }
}
