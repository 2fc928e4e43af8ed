package com.ibm.correlation.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Readable texts of maps and collections for trace output, one element a line.
 */
public final class Formatting
{
    private static final String NL = System.getProperty("line.separator");

    private
    Formatting() {
    }

    /**
     * @param map any map, or null
     * @return the map's entries, one "key=value" a line
     */
    public static String
    formatMap(Map map) {
        return (map == null) ? "null" : formatCollection(map.entrySet());
    }

    /**
     * @param c any collection, or null
     * @return the collection's elements, one a line
     */
    public static String
    formatCollection(Collection c) {
        if (c == null) {
            return "null";
        }
        StringBuffer buf = new StringBuffer("[");
        for (Iterator i = c.iterator(); i.hasNext();) {
            buf.append(NL).append("  ").append(i.next());
        }
        return buf.append(NL).append(']').toString();
    }
}
