package com.ibm.correlation.log;

/**
 * The logger every engine class writes its trace and log messages to.
 * Loggers are handed out by {@link com.ibm.correlation.ACTContext#getLogger(String)}.
 */
public interface ILogger
{
    /** Traces the entry into a method. */
    void entry(TraceLevel level, String cls, String method);

    /** Traces the entry into a method with its argument. */
    void entry(TraceLevel level, String cls, String method, Object arg);

    /** Traces the entry into a method with its two arguments. */
    void entry(TraceLevel level, String cls, String method, Object arg1, Object arg2);

    /** Traces the entry into a method with its arguments. */
    void entry(TraceLevel level, String cls, String method, Object[] args);

    /** Traces the exit from a method. */
    void exit(TraceLevel level, String cls, String method);

    /** Traces the exit from a method with its result. */
    void exit(TraceLevel level, String cls, String method, Object result);

    /** Traces the exit from a method with its result. */
    void exit(TraceLevel level, String cls, String method, boolean result);

    /** Writes a trace message. */
    void trace(TraceLevel level, String cls, String method, String text);

    /** Writes a log message. */
    void log(LogLevel level, String cls, String method, String text);

    /** Logs an exception at the log level; the trace level is that of the method's trace. */
    void exception(LogLevel logLevel, TraceLevel traceLevel, String cls, String method, Throwable t);

    /** Traces an exception. */
    void exception(TraceLevel level, String cls, String method, Throwable t);

    /**
     * Tells whether trace of the given level is written, so that callers
     * build costly trace text only when it is.
     */
    boolean isTraceable(TraceLevel level);
}
