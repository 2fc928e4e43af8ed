package com.ibm.correlation.engine;

import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;

/**
 * The state of one event's processing: the errors of its processors and the exit
 * command that the last processor set.
 */
public class ExecutionData
{
    private EngineCollectionException mErrors = null;

    private int mExitCmd = 0;

    /**
     * Creates the data of a new processing.
     */
    public
    ExecutionData() {
    }

    /**
     * Gathers a processor's error. An error that is this data's own collection,
     * handed back by a nested dispatch, is not added to itself.
     *
     * @param e the error
     */
    public synchronized void
    addException(EngineException e) {
        if (mErrors == null) {
            mErrors = new EngineCollectionException("ENGINE_PROCESSING_ERROR",
                                                    new Object[] { e.getMessage() });
        }
        if (e != mErrors) {
            mErrors.addContributingException(e);
        }
    }

    /**
     * @return the gathered errors, or null when there are none
     */
    public synchronized EngineCollectionException
    getCollectionException() {
        return mErrors;
    }

    /**
     * @return the exit command: 0 to go on, 1 to leave the current rule block, 2 to leave the rule set
     */
    public int
    getExitCmd() {
        return mExitCmd;
    }

    /**
     * Set by a processor to end the processing of its rule block or rule set.
     *
     * @param exitCmd 0 to go on, 1 to leave the current rule block, 2 to leave the rule set
     */
    public void
    setExitCmd(int exitCmd) {
        mExitCmd = exitCmd;
    }
}
