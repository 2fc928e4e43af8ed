package com.ibm.correlation;

import com.ibm.correlation.messages.Catalog;

/**
 * An error of the engine. Its message is the catalog text of its key,
 * with the arguments filled in.
 */
public class EngineException extends Exception
{
    /**
     * @param key the message key
     */
    public
    EngineException(String key) {
        this(key, null, null);
    }

    /**
     * @param key the message key
     * @param cause the error that led to this one
     */
    public
    EngineException(String key, Throwable cause) {
        this(key, null, cause);
    }

    /**
     * @param key the message key
     * @param args the message arguments
     */
    public
    EngineException(String key, Object[] args) {
        this(key, args, null);
    }

    /**
     * @param key the message key
     * @param args the message arguments, or null for none
     * @param cause the error that led to this one, or null
     */
    public
    EngineException(String key, Object[] args, Throwable cause) {
        super(Catalog.getMessage(key, (args == null) ? new Object[0] : args), cause);
    }
}
