package com.ibm.correlation.log;

import java.util.logging.Level;

/**
 * The levels of log messages: ERROR for failures, INFO for notices.
 * Each level stands for a java.util.logging level.
 */
public final class LogLevel
{
    /** A failure (SEVERE). */
    public static final LogLevel ERROR = new LogLevel(Level.SEVERE);

    /** A notice (INFO). */
    public static final LogLevel INFO = new LogLevel(Level.INFO);

    /** The java.util.logging level this log level is written at. */
    final Level mLevel;

    private
    LogLevel(Level level) {
        mLevel = level;
    }

    public String
    toString() {
        return mLevel.getName();
    }
}
