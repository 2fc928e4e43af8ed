package com.ibm.correlation.util;

/**
 * Short texts that name objects in trace output.
 */
public final class TraceUtil
{
    private
    TraceUtil() {
    }

    /**
     * @param o any object, or null
     * @return a short identity of the object: its class name and identity hash, or "null"
     */
    public static String
    toID(Object o) {
        return toID(o, new StringBuffer()).toString();
    }

    /**
     * Appends the short identity of the object, as {@link #toID(Object)} gives it.
     *
     * @param o any object, or null
     * @param buf the buffer to append to
     * @return the buffer
     */
    public static StringBuffer
    toID(Object o, StringBuffer buf) {
        if (o == null) {
            return buf.append("null");
        }
        return buf.append(o.getClass().getName()).append('@')
            .append(Integer.toHexString(System.identityHashCode(o)));
    }

    /**
     * @param o any object, or null
     * @return the object's short identity followed by its own text
     */
    public static String
    toString(Object o) {
        if (o == null) {
            return "null";
        }
        return toID(o, new StringBuffer()).append(" [").append(o).append(']').toString();
    }
}
