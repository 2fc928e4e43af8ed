package com.ibm.correlation.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ILogger implementation on java.util.logging. Trace levels are written at
 * FINE, FINER and FINEST, log levels at SEVERE and INFO; whether anything is
 * written is decided by the configuration of java.util.logging.
 */
public class JdkLogger implements ILogger
{
    private final Logger mLogger;

    /**
     * Creates a logger writing to the java.util.logging logger of the given name.
     *
     * @param name the logger's name
     */
    public
    JdkLogger(String name) {
        mLogger = Logger.getLogger(name);
    }

    public void
    entry(TraceLevel level, String cls, String method) {
        entry(level, cls, method, new Object[0]);
    }

    public void
    entry(TraceLevel level, String cls, String method, Object arg) {
        entry(level, cls, method, new Object[] { arg });
    }

    public void
    entry(TraceLevel level, String cls, String method, Object arg1, Object arg2) {
        entry(level, cls, method, new Object[] { arg1, arg2 });
    }

    public void
    entry(TraceLevel level, String cls, String method, Object[] args) {
        write(level.mLevel, cls, method, "ENTRY", args);
    }

    public void
    exit(TraceLevel level, String cls, String method) {
        write(level.mLevel, cls, method, "RETURN", new Object[0]);
    }

    public void
    exit(TraceLevel level, String cls, String method, Object result) {
        write(level.mLevel, cls, method, "RETURN", new Object[] { result });
    }

    public void
    exit(TraceLevel level, String cls, String method, boolean result) {
        exit(level, cls, method, Boolean.valueOf(result));
    }

    public void
    trace(TraceLevel level, String cls, String method, String text) {
        mLogger.logp(level.mLevel, cls, method, text);
    }

    public void
    log(LogLevel level, String cls, String method, String text) {
        mLogger.logp(level.mLevel, cls, method, text);
    }

    public void
    exception(LogLevel logLevel, TraceLevel traceLevel, String cls, String method, Throwable t) {
        mLogger.logp(logLevel.mLevel, cls, method, "THROW", t);
    }

    public void
    exception(TraceLevel level, String cls, String method, Throwable t) {
        mLogger.logp(level.mLevel, cls, method, "THROW", t);
    }

    public boolean
    isTraceable(TraceLevel level) {
        return mLogger.isLoggable(level.mLevel);
    }

    /**
     * Writes a message followed by its arguments, when the level is on.
     */
    private void
    write(Level level, String cls, String method, String text, Object[] args) {
        if (mLogger.isLoggable(level)) {
            StringBuffer buf = new StringBuffer(text);
            for (int i = 0; i < args.length; i++) {
                buf.append(' ').append(args[i]);
            }
            mLogger.logp(level, cls, method, buf.toString());
        }
    }
}
