package com.ibm.correlation.engine.util.scheduler;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.ITimer;
import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.engine.IEngine;
import com.ibm.correlation.engine.IEngineExceptionListener;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * An implementation of a {@link ITimer ITimer} using <code>commonj.timers</code>
 * for use in the EE environment under the management of an application server.
 */
public class J2EETimerImpl implements ITimer, TimerListener {
    private static final String COPYRIGHT = "\n" +
                                            "Licensed Materials - Property of Acme Vendor\n" +
                                            "(C)Copyright Acme Vendor 2006.\n" +
                                            "All Rights Reserved\n" +
                                            "US Government Users Restricted Rights - Use, duplication\n" +
                                            "or disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.\n"; 
    private static final String CLASSNAME = J2EETimerImpl.class.getName();
    private final ILogger logger_;

    /**
     * The single outstanding commonj timer and the reminder it was scheduled for. Both are null
     * when nothing is scheduled.
     */
    private Timer nextTimer_;
    /**
     * Compared by identity with removed wakeups to tell whether the outstanding timer must be
     * cancelled.
     */
    private ACTWakeUpReminder nextNotice_;
    private TimerManager timerMgr_ = null; // Timer Manager requested from the application server
    private ReminderList reminders_ = null; // all scheduled timers that user hasn't been notified
    private IEngineExceptionListener eeListener_ = null;
    private static final String DEFAULT_JNDI_NAME = "tm/ACTTimerManager";

    /**
     * Removals are queued here under this list's own lock, so removeWakeUp never takes the object
     * monitor. They are applied on the next addWakeUp or timer expiry.
     */
    private ArrayList pendingRemovals_ = new ArrayList();
    
    /**
     * 
     * @param context the engine context
     * @param props configuration properties, including the JNDI name of the timer manager
     * @param contributedProps additional contributed properties (not used)
     * @throws NamingException when unable to lookup the timer
     *  manager with configured JNDI name
     *  
     */
    public J2EETimerImpl(ACTContext context, Properties props, HashMap contributedProps) throws NamingException {
        super();
        logger_ = context.getLogger(CLASSNAME);
        logger_.entry(TraceLevel.MIN, CLASSNAME, "ctor", context, props);
        InitialContext ictx = new InitialContext();
        // The name is resolved under java:comp/env/, so the component must declare a matching
        // resource reference. A failed lookup propagates as NamingException.
        String jndiName = props.getProperty(IEngine.J2EE_TIMER_JNDI_NAME,J2EETimerImpl.DEFAULT_JNDI_NAME);
        timerMgr_ = (TimerManager) ictx.lookup("java:comp/env/"+jndiName);

        reminders_ = new ReminderList(context);
        logger_.log(LogLevel.INFO,CLASSNAME,"ctor",Catalog.getMessage("TIMER_STARTED",CLASSNAME));
        logger_.exit(TraceLevel.MIN, CLASSNAME, "ctor", timerMgr_);
    }
    
    /**
     * Shutdown the timer and associated threads.  Any timers waiting to
     * wakeup will be discarded.
     */
    public void shutdown() {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "shutdown");
        // Pending reminders and queued removals are discarded before the manager is stopped.
        reminders_.clear();
        pendingRemovals_ = new ArrayList();        
        timerMgr_.stop();
        logger_.log(LogLevel.INFO,CLASSNAME,"shutdown",Catalog.getMessage("TIMER_SHUTDOWN",CLASSNAME));
        logger_.exit(TraceLevel.MIN, CLASSNAME, "shutdown");
    }

    /**
     * Enqueue timed wakeup. 
     * @param timeDifferenceMS The number of milliseconds in the future to wake-up.
     * @param wakeUp The wakeup.
     * @param data Data to pass to the wakeup.
     */
    public synchronized void addWakeUp(long timeDifferenceMS,
        IWakeUp wakeUp, Object data)  {
        Object[] args = {new Long(timeDifferenceMS), wakeUp, data};
        logger_.entry(TraceLevel.MIN, CLASSNAME, "addWakeUp", args);
        // The delay must be at least 1 ms. Zero and negative delays are rejected.
        if (timeDifferenceMS < 1) 
            throw new IllegalArgumentException();

        // Check for any removed wakeups and stop the timer before
        // adding wakeups to avoid concurrency issues inside the timer
        // if not necessary.
        ArrayList removeList = null;
        // Copy and empty the list under its lock, so that removeWakeUp callers keep appending to
        // the same list while the copy is processed outside the lock.
        synchronized(pendingRemovals_) { 
            removeList = new ArrayList(pendingRemovals_);
            pendingRemovals_.clear();
        }
        // True only when the soonest reminder was removed and its timer cancelled. The next timer
        // is rebuilt from the remaining reminders.
        if(processPendingRemoves(removeList)) {
            // re-initialize for new shrunken list of reminders
            nextNotice_ = this.reminders_.getFirst();
            if (nextNotice_ != null) {
                // The delay is derived from the stored absolute time. For example, a wake time of
                // 10,500 at a current time of 10,200 gives 300 ms; one already due gives 1 ms.
                nextTimer_ = timerMgr_.schedule(this, Math.max(nextNotice_.getWakeUpTime()-System.currentTimeMillis(), 1));
            } else {
                nextTimer_ = null;
            }
        }

        // Checked after pending removals are applied, so a wakeup that was removed and then added
        // again is accepted.
        if(reminders_.containsKey(wakeUp)) {
            if(logger_.isTraceable(TraceLevel.MAX)) {
                logger_.trace(TraceLevel.MAX,CLASSNAME,"addWakeUp",reminders_.toString()); //$NON-NLS-1$
            }
            throw new java.lang.IllegalStateException(Catalog.getMessage("DUPLICATE_SCHEDULING_ERROR",wakeUp));
        }

        // The absolute time is kept so that later rescheduling can compute the remaining delay.
        long newWakeUpTime = System.currentTimeMillis() + timeDifferenceMS;
        ACTWakeUpReminder newNotice = new ACTWakeUpReminder(newWakeUpTime,wakeUp,data);
        this.reminders_.add(newNotice);
        if(nextTimer_==null) {
            nextTimer_ = timerMgr_.schedule(this,timeDifferenceMS);
            nextNotice_ = newNotice;
        } else if( (nextTimer_!=null) &&
                  (nextTimer_.getScheduledExecutionTime() > newWakeUpTime) ) {            
            // the new wakeup is due before the currently scheduled one
            if(logger_.isTraceable(TraceLevel.MAX)) {
                logger_.trace(TraceLevel.MAX,CLASSNAME,"addWakeUp"," replacing next timer "+
                    nextTimer_.getScheduledExecutionTime() + " > " + newWakeUpTime); //$NON-NLS-1$
            }
            
            // Reschedule only if the cancel succeeded. Otherwise the existing timer still fires,
            // and timerExpired picks the earliest due reminder from reminders_.
            if(nextTimer_.cancel()) {
                if(logger_.isTraceable(TraceLevel.MAX)) {
                    logger_.trace(TraceLevel.MAX,CLASSNAME,"addWakeUp"," canceled existing timer and scheduling for wakeup in "+ //$NON-NLS-1$
                        timeDifferenceMS);
                }
                nextTimer_ = timerMgr_.schedule(this,timeDifferenceMS);
                nextNotice_ = newNotice;
            }
            
        } // else nextNotice_ is sooner so don't do anything. 
        logger_.exit(TraceLevel.MIN,CLASSNAME,"addWakeUp",nextNotice_);
    }

    /**
     * Dequeue wakeup.
     *  
     * @param wakeUp the wakeup
     */
    public void removeWakeUp(IWakeUp wakeUp) {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "removeWakeUp",wakeUp);
        synchronized(pendingRemovals_) {
            pendingRemovals_.add(wakeUp);
        }
        logger_.exit(TraceLevel.MIN, CLASSNAME, "removeWakeUp");
    }

    /** 
     * Process all wakeups on the pending remove list.
     * @param reminders the wakeups to remove
     * @return true if the timer for the soonest wakeup was cancelled
     */
    public synchronized boolean processPendingRemoves(ArrayList reminders) {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "processPendingRemoves",reminders);
        IWakeUp reminder = null;
        boolean reinitializeNext = false;
        for(int i = 0 ; i < reminders.size() ; i++) {
            reminder = (IWakeUp) reminders.get(i);
            if(this.reminders_.containsKey(reminder)) {
                this.reminders_.remove(reminder);
                // detect a removal of the timer that is set to expire soonest
                if(nextNotice_!=null && nextNotice_.getWakeUp()==reminder) {
                    reinitializeNext = nextTimer_.cancel(); 
                }
            } 
        }
        logger_.exit(TraceLevel.MIN, CLASSNAME, "processPendingRemoves", reinitializeNext);
        return reinitializeNext;
    }

    /* (non-Javadoc)
     * @see com.ibm.correlation.ITimer#setEngineExceptionListener(com.ibm.correlation.engine.IEngineExceptionListener)
     */
    public void setEngineExceptionListener(IEngineExceptionListener eeListener) {
        this.eeListener_ = eeListener;
    }
    public void clearEngineExceptionListener() {
        this.eeListener_ = null;
    }

    /* (non-Javadoc)
     * @see commonj.timers.TimerListener#timerExpired(commonj.timers.Timer)
     */
    public synchronized void timerExpired(Timer t) {
        Object[] args = {t,nextTimer_,nextNotice_};
        logger_.entry(TraceLevel.MIN, CLASSNAME, "timerExpired",args);
        EngineCollectionException ece = null;
        ACTWakeUpReminder currentNotice = null;

        // Process any wakeups removals to make getFirst() return
        // the correct value.
        
        ArrayList pendingReminders = null;
        synchronized(pendingRemovals_) {
            pendingReminders = new ArrayList(pendingRemovals_);
            pendingRemovals_.clear();
        }
        // Apply removals first so that a wakeup removed before expiry is not executed.
        processPendingRemoves(pendingReminders);
        currentNotice = reminders_.getFirst();
        
        // Find inner loop wakeup to execute now.
        while( (currentNotice!=null) && 
                (currentNotice.getWakeUpTime()<=System.currentTimeMillis()) ) {
            if(logger_.isTraceable(TraceLevel.MAX)) {
                logger_.trace(TraceLevel.MID,CLASSNAME,"timerExpired"," notice time already passed " + //$NON-NLS-1$
                        currentNotice);
            }
            IWakeUp wakeUpToExecute = currentNotice.getWakeUp();
            // Each wakeup reports only its own failure.
            ece = null;
            // Removed before the call so the wakeup can schedule itself again from inside wakeUp
            // without hitting the duplicate check. The monitor is reentrant, so calling addWakeUp
            // on this thread does not block.
            reminders_.remove(wakeUpToExecute);
            try {
              wakeUpToExecute.wakeUp(currentNotice.getData());
            } catch(EngineCollectionException coce) {
                ece = coce;
            } catch (EngineException e) {
                logger_.exception(LogLevel.ERROR,TraceLevel.MIN,CLASSNAME,"timerExpired",e);
                Object[] errorArgs = {e.getMessage()};
                ece = new EngineCollectionException("ENGINE_PROCESSING_ERROR",errorArgs);
                ece.addContributingException(e);
            } catch (Throwable t1) {
                logger_.exception(LogLevel.ERROR,TraceLevel.MIN,CLASSNAME,"timerExpired",t1);
                Object[] errorArgs = {t1.getMessage()};
                ece = new EngineCollectionException("ENGINE_PROCESSING_ERROR",errorArgs);
                ece.addContributingException(new EngineException("UNEXPECTED_WAKEUP_EXCEPTION",t1));
            }
            fireException(ece);
            
            // Check for pending wakeup deletions and stop the timer if necessary to avoid
            // any concurrency issues in the timer if not necessary.
            synchronized(pendingRemovals_) {
                pendingReminders = new ArrayList(pendingRemovals_);
                pendingRemovals_.clear();
            }
            processPendingRemoves(pendingReminders);
            currentNotice = reminders_.getFirst();
        }
        if(currentNotice!=null) {
            // Schedules only the remaining time until the earliest reminder, and at least 1 ms.
            nextTimer_ = timerMgr_.schedule(this,Math.max(currentNotice.getWakeUpTime() - System.currentTimeMillis(), 1));
            nextNotice_ = currentNotice;
            if(logger_.isTraceable(TraceLevel.MID)) {
                logger_.trace(TraceLevel.MID,CLASSNAME,"timerExpired","Scheduled new timer: "+currentNotice.toString());
            }
        } else {
            nextTimer_ = null;
            nextNotice_ = null;
        }
        logger_.exit(TraceLevel.MIN, CLASSNAME, "timerExpired"," "+nextNotice_);
    }

    /**
     * A null exception or an absent listener makes this a no-op. Listener failures are only
     * logged, so the expiry loop continues.
     */
    private void fireException(EngineCollectionException ece) {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "fireException", ece);
        if(ece!=null && this.eeListener_!=null) {
            try {
                this.eeListener_.handleEngineException(ece);
            } catch(Throwable t) {
                logger_.exception(LogLevel.ERROR,TraceLevel.MIN,CLASSNAME,"fireException",t);
            }
        }
        logger_.exit(TraceLevel.MIN, CLASSNAME, "fireException");
    }

    /**
     * Synchronized so the timer and reminder fields are read as one consistent snapshot.
     */
    public synchronized String toString() {
        return new StringBuffer(this.getClass().getName())
        .append("[")
        .append("timerMgr=")
        .append(this.timerMgr_)
        .append(",current notice=")
        .append(this.nextNotice_)
        .append(", reminders=")
        .append(reminders_)
        .append("]")
        .toString();
    }

}
