package com.ibm.correlation.engine.util.scheduler;

import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.util.TraceUtil;

/**
 * A class of objects which represent wake up instruction for the scheduler.
 *
 *
 * 
 *
 */
public class ACTWakeUpReminder implements Comparable
{
    private static final String COPYRIGHT = "\n" +
        "Licensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - Use, duplication\n" +
        "or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    /** the time at which to call back wake */
    protected long wakeUpTime_ = 0;
    /** the interface to wake up */
    protected IWakeUp wakeUp_ = null;
    /** the data associated with this WakeUp */
    protected Object data_ = null;
    
    /**
     * Construct a wake up entry for the time map
     * <p>
     * 
     * @param wakeUpTime the time at which wake up is scheduled
     * @param wakeUp the entry to wake up
     * @param data the data associated with the wake up
     */
    public ACTWakeUpReminder(long wakeUpTime, IWakeUp wakeUp, Object data)
    {
        wakeUpTime_ = wakeUpTime;
        wakeUp_ = wakeUp;
        data_ = data;
    }
    
    
    /**
     * get the wake up time
     * <p>
     * @return the wake up time 
     */
    long getWakeUpTime() { return wakeUpTime_; }
    
    /**
     * get the wake up object
     * <p>
     * @return the wake up object
     */
    IWakeUp getWakeUp() { return wakeUp_; }
    
    /**
     * get the wake up data
     * <p>
     * @return the wake up data
     */
    Object getData() { return data_; }
    
    /**
     * Compares wake up times on the object
     * <p>
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object other)
    {
        // Ordering uses only the wake-up time, so reminders with equal times compare as 0. A
        // sorted set would keep only one of them. Explicit comparisons avoid the overflow that
        // subtracting longs could cause, such as Long.MIN_VALUE minus 1. A null or foreign
        // argument throws an exception.
        long otherWakeUpTime = ((ACTWakeUpReminder)other).getWakeUpTime();
        if (wakeUpTime_ < otherWakeUpTime) return -1;
        if (wakeUpTime_ > otherWakeUpTime) return 1;
        return 0;
    }
    
    public String toString() 
    {
        // The data object is left out of the text.
        return TraceUtil.toID(this)
            + " [wakeupTime=" + wakeUpTime_
            + ", wakeUp=" + wakeUp_
            + "]";
    }
}
