/*
 * Holds wake-up reminders in wake-up-time order and lets them be looked up by their IWakeUp. Two
 * maps describe the same set of reminders and every mutating method updates both: a TreeMap groups
 * reminders by time into first-in-first-out lists, and a HashMap indexes each reminder by its
 * IWakeUp. getFirst and removeFirst read the earliest time key, while containsKey, size and
 * isEmpty read only the index. Every public method is synchronized on the instance, so callers
 * from different threads see both maps change together.
 */
package com.ibm.correlation.engine.util.scheduler;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.util.TraceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class ReminderList {
    
    private static final String COPYRIGHT = "\nLicensed Materials - Property of Example Corp\n(C)Copyright Example Corp 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";
    
    private final static String CLASSNAME = ReminderList.class.getName();
    private final static String PACKAGENAME = ReminderList.class.getPackage().getName();
    
    private final ILogger logger_;
    
    /**
     * Keys are Long wake-up times and values are LinkedLists of the reminders sharing that time,
     * in the order they were added. A list is removed as soon as it empties, so the first key
     * always leads to a non-empty list.
     */
    private TreeMap orderedMap_ = new TreeMap();
    /**
     * One entry per stored reminder, so its size is the reminder count; it also rejects a second
     * reminder for the same IWakeUp.
     */
    private HashMap indexMap_ = new HashMap();

    
    public ReminderList(final ACTContext context) {
        logger_ = context.getLogger(PACKAGENAME);
    }
    
    
    
    
    public synchronized void add(final ACTWakeUpReminder reminder) {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "add", reminder);
        
        
        // The duplicate check runs before either map is touched, so a rejected add leaves the list
        // unchanged.
        if (indexMap_.containsKey(reminder.getWakeUp())) {
            throw new IllegalStateException(reminder.toString());
        }
        
        // For example, adding A then B, both with time 1000, gives the key 1000 the list [A, B];
        // getFirst then returns A.
        final Long key = new Long(reminder.getWakeUpTime());
        LinkedList list = (LinkedList)orderedMap_.get(key);
        if (list == null) {
            list = new LinkedList();            
            orderedMap_.put(key, list);
        }
        list.addLast(reminder);
        indexMap_.put(reminder.getWakeUp(), reminder);
        
        logger_.exit(TraceLevel.MIN, CLASSNAME, "add");
    }
    
    
    
    
    public synchronized void remove(final IWakeUp iwakeup) {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "remove", iwakeup);
        
        ACTWakeUpReminder reminder = null;
        Long listKey = null;
        boolean orderedResult = false;
        Object indexResult = null;
        
        // An IWakeUp that is not held removes nothing; only the trace calls run.
        if (indexMap_.containsKey(iwakeup)) {
            reminder = (ACTWakeUpReminder)indexMap_.get(iwakeup);
            if (logger_.isTraceable(TraceLevel.MAX)) logger_.trace(TraceLevel.MAX, CLASSNAME, "remove", reminder.toString());
            
            // The list key is recomputed from the reminder's current wake-up time, so the list is
            // found only if that time still equals the one used in add.
            listKey = new Long(reminder.getWakeUpTime());
            final LinkedList list = (LinkedList)orderedMap_.get(listKey);
            orderedResult = list.remove(reminder);
            if (logger_.isTraceable(TraceLevel.MAX)) logger_.trace(TraceLevel.MAX, CLASSNAME, "remove", new StringBuffer().append("OrderedMap removal : ").append(orderedResult).toString());
            // Dropping the empty list keeps the invariant that getFirst and removeFirst rely on.
            if (list.isEmpty()) {
                orderedMap_.remove(listKey);
            }
            indexResult = indexMap_.remove(iwakeup);
            if (logger_.isTraceable(TraceLevel.MAX)) logger_.trace(TraceLevel.MAX, CLASSNAME, "remove", new StringBuffer().append("IndexMap removal   : ").append(indexResult.toString()).toString());
        }
        
        if (logger_.isTraceable(TraceLevel.MAX)) logger_.trace(TraceLevel.MAX, CLASSNAME, "remove", toString());
        logger_.exit(TraceLevel.MIN, CLASSNAME, "remove", reminder);
    }
    
    
    
    
    /**
     * Returns the oldest-added reminder at the earliest time without removing it, or null when the
     * list is empty.
     */
    public synchronized ACTWakeUpReminder getFirst() {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "getFirst");
        
        ACTWakeUpReminder reminder = null;
        if (!orderedMap_.isEmpty()) {
            final Long listKey = (Long)orderedMap_.firstKey();
            final LinkedList list = (LinkedList)orderedMap_.get(listKey);
            reminder = (ACTWakeUpReminder)list.getFirst();
        }
        
        logger_.exit(TraceLevel.MIN, CLASSNAME, "getFirst", reminder);
        return reminder;
    }
    
    
    
    
    /**
     * Picks the same reminder as getFirst but also removes it from both maps; returns null when
     * the list is empty.
     */
    public synchronized ACTWakeUpReminder removeFirst() {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "removeFirst");
        
        ACTWakeUpReminder reminder = null;
        if (!orderedMap_.isEmpty()) {
            final Long listKey = (Long)orderedMap_.firstKey();
            final LinkedList list = (LinkedList)orderedMap_.get(listKey);
            reminder = (ACTWakeUpReminder)list.removeFirst();
            // An emptied list is removed so that the next call moves on to the next time key.
            if (list.isEmpty()) {
                orderedMap_.remove(listKey);
            }
            
            indexMap_.remove(reminder.getWakeUp());
        }
        
        logger_.exit(TraceLevel.MIN, CLASSNAME, "removeFirst", reminder);
        return reminder;
    }
    
    
    
    
    public synchronized boolean containsKey(final IWakeUp iwakeup) {
        return indexMap_.containsKey(iwakeup);
    }
    
    
    
    
    public synchronized void clear() {
        orderedMap_.clear();
        indexMap_.clear();
    }
    
    
    /**
     * The index map is used, so the result counts reminders rather than distinct wake-up times.
     */
    public synchronized boolean isEmpty() {
        return indexMap_.isEmpty();
    }

    
    public synchronized int size() {
        return indexMap_.size();
    }
    
    
    /**
     * Builds a header with this object's id and the number of distinct wake-up times, then, for
     * each time in ascending order, a line with the list size followed by one line per reminder
     * and a blank line.
     */
    public synchronized String toString() {
        final String lineSeparator = System.getProperty("line.separator");
        final StringBuffer result = new StringBuffer();
        final Iterator lists = orderedMap_.values().iterator();
        LinkedList list = null;
        Iterator items = null;
                
        TraceUtil.toID(this,result);
        result.append(" #").append(orderedMap_.size()).append(lineSeparator);

        while (lists.hasNext()) {
            list = (LinkedList)lists.next();
            items = list.iterator();
            
            result.append("-> ").append(list.size()).append(lineSeparator);
            while (items.hasNext()) {
                result.append("---->");
                result.append(items.next());
                result.append(lineSeparator);
            }
            result.append(lineSeparator);
        }
        
        return result.toString();
    }
}
