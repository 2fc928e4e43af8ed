package com.ibm.correlation;

/**
 * An event that the application feeds to the engine. The engine hands it to the
 * rules' processors for its type.
 */
public interface IEvent
{
    /**
     * The key of a rule's processor that takes events of any type, used where the
     * rule has no processor for the event's own type.
     */
    static final String NO_TYPE = "NO_TYPE";

    /**
     * @return the event's type
     */
    String getType();
}
