package com.ibm.correlation.engine;

import com.ibm.correlation.EngineException;
import com.ibm.correlation.IEvent;

/**
 * Represents an engine. The user can use this interface to perform
 * run-time tasks on the engine, such as processing events.
 *
 * @see ACTEngineFactory
 */
public interface IEngine
    extends IRuleManager
{
    static final String COPYRIGHT = "\n\n(C) Copyright Example Vendor 2006.\n\n";

/**
 * The "engine.timer.support" property specifies whether the engine should
 * be using any time-based services or not.
 */
    static final String TIMER_SUPPORT = "engine.timer.support";

/**
 * The "engine.timer.class" property specifies the underlying timer class to be
 * used internally by the engine to manage time-based services.
 */
    static final String TIMER_CLASS = "engine.timer.class";

/**
 * The "engine.timer.J2EE.JNDI.name" property specifies the JNDI name to be used
 * to lookup the Timer instance the engine will use internally.
 */
    static final String J2EE_TIMER_JNDI_NAME = "engine.timer.J2EE.JNDI.name";

/**
 * The "engine.copyProvidedRuleset" property specifies whether or not the engine should
 * be using copies of the provided rule objects or the actual instances of them given
 * to it by the client application.
 */
    static final String COPY_PROVIDED_NODES = "engine.copyProvidedRuleset";

/**
 * The "engine.j2ca.bootstrapContext" property specifies the J2CA bootstrap context
 * to be used by the engine.
 */
    static final String J2CA_BOOTSTRAP_CONTEXT = "engine.j2ca.bootstrapContext";

/**
 * The processEvent method of the engine is called to trigger the correlation process.
 *
 * @param event
 *     The event to be processed in the engine.
 * @return True if any execution occurred as a result of this event processing, false otherwise.
 * @throws EngineException Indicates that errors have been caught while processing the event.
 */
    public
    boolean processEvent(IEvent event) throws EngineException;

    /**
     * Processes an event under a given eventType.
     *
     * @param eventType the type under which the event is processed.
     * @param event the event to be processed.
     * @return True if any execution occurred as a result of this event processing, false otherwise.
     * @throws EngineException Indicates that errors have been caught while processing the event.
     */
    public
    boolean processEvent(String eventType, IEvent event) throws EngineException;

    /**
     * Declares InterruptedException, so callers must handle interruption during shutdown.
     */
    void shutdown() throws EngineException, InterruptedException;

    //------------------------------------------------------------------------
    // Engine exception listener for notification of exceptions
    // while executing an event.
    //------------------------------------------------------------------------
    void setEngineExceptionListener (IEngineExceptionListener listener);
    /**
     * Counterpart of setEngineExceptionListener.
     */
    void clearEngineExceptionListener ();

    /**
     * Stores an external user context value under the given key.
     *
     * @param key the key to be mapped to the provided value.
     * @param value the value to be stored under the given context key.
     */
    public void setExternalContext(Object key, Object value);

    /**
     * Clears the external user context entry for the given key.
     *
     * @param key the key whose mapping is to be removed from the user context.
     * @return true if a user context entry was cleared for the given key, false otherwise.
     */
    public boolean clearExternalContext(Object key);
}
