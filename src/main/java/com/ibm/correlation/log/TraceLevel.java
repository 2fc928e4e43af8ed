package com.ibm.correlation.log;

import java.util.logging.Level;

/**
 * The detail levels of trace output: MIN for the coarsest trace, MAX for the finest.
 * Each level stands for a java.util.logging level, so a trace call costs nothing
 * while its logger is not set to that level.
 */
public final class TraceLevel
{
    /** Coarse trace: public entry points of the engine (FINE). */
    public static final TraceLevel MIN = new TraceLevel(Level.FINE);

    /** Medium trace: internal steps (FINER). */
    public static final TraceLevel MID = new TraceLevel(Level.FINER);

    /** Fine trace: details of every step (FINEST). */
    public static final TraceLevel MAX = new TraceLevel(Level.FINEST);

    /** The java.util.logging level this trace level is written at. */
    final Level mLevel;

    private
    TraceLevel(Level level) {
        mLevel = level;
    }

    public String
    toString() {
        return mLevel.getName();
    }
}
