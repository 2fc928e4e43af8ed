package com.ibm.correlation;

import java.util.ArrayList;
import java.util.List;

/**
 * An error of the engine that gathers the errors of several parts,
 * such as the rules of a rule set, so that one failing part does not hide the others.
 */
public class EngineCollectionException extends EngineException
{
    private final List mContributing = new ArrayList();

    /**
     * @param key the message key
     */
    public
    EngineCollectionException(String key) {
        super(key);
    }

    /**
     * @param key the message key
     * @param args the message arguments
     */
    public
    EngineCollectionException(String key, Object[] args) {
        super(key, args);
    }

    /**
     * Adds an error to this collection.
     *
     * @param t the error
     */
    public synchronized void
    addContributingException(Throwable t) {
        mContributing.add(t);
    }

    /**
     * @return the gathered errors in the order they were added; empty when there are none
     */
    public synchronized List
    getContributingExceptions() {
        return new ArrayList(mContributing);
    }
}
