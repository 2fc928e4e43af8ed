/*
 * Schedules one-shot wakeups on a java.util.Timer, taken from the connector's BootstrapContext
 * when one is supplied and otherwise created here. addWakeUp wraps the wakeup and its data in an
 * ACTTimerTask, records it in tasks_ under the wakeup, and hands it to the timer. removeWakeUp
 * cancels the task and drops the entry. When a task runs, it removes its own entry and calls the
 * wakeup. Any failure is passed to the registered exception listener as an
 * EngineCollectionException.
 */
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

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.resource.spi.BootstrapContext;

public class J2SETimerImpl implements ITimer {
    private static final String COPYRIGHT = "\n" +
            "Licensed Materials - Property of Acme Vendor\n" +
            "(C)Copyright Acme Vendor 2006.\n" +
            "All Rights Reserved\n" +
            "US Government Users Restricted Rights - Use, duplication\n" +
            "or disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.\n"; 
    private static final String CLASSNAME = J2SETimerImpl.class.getName();
    private final ILogger logger_;
    /**
     * Cancelled and set to null by shutdown; a cancelled java.util.Timer accepts no further tasks.
     */
    private java.util.Timer timer_;
    /**
     * Maps each scheduled IWakeUp to its pending ACTTimerTask. An entry exists from addWakeUp
     * until removeWakeUp or the task's run, and while it exists a second addWakeUp for the same
     * wakeup throws IllegalStateException.
     */
    private Hashtable tasks_;
    private IEngineExceptionListener eeListener_ = null;
    
    public J2SETimerImpl(ACTContext context, Properties props, HashMap contributedProps) throws Exception {
        logger_ = context.getLogger(CLASSNAME);
        logger_.entry(TraceLevel.MIN, CLASSNAME, "ctor",context, props);
        // use the connector's bootstrap context timer when running inside a resource adapter
        if((contributedProps!=null) && contributedProps.containsKey(IEngine.J2CA_BOOTSTRAP_CONTEXT)) {
            // Inside a resource adapter, the timer comes from the application server's connector
            // runtime instead of a thread started here.
            timer_ = ((BootstrapContext)contributedProps.get(IEngine.J2CA_BOOTSTRAP_CONTEXT)).createTimer();
        } else {
            timer_ = new java.util.Timer();
        }
        tasks_ = new Hashtable();
        logger_.log(LogLevel.INFO,CLASSNAME,"ctor",Catalog.getMessage("TIMER_STARTED",CLASSNAME));
        logger_.exit(TraceLevel.MIN, CLASSNAME, "ctor");
    }
    
    public void shutdown() {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "shutdown");
        if(timer_!=null) {
            // Holds the same lock as addWakeUp, so the timer cannot be cancelled and nulled while
            // a task is being scheduled on it.
            synchronized(this) {
                timer_.cancel();
                timer_ = null;
            }
        }
        logger_.log(LogLevel.INFO,CLASSNAME,"shutdown",Catalog.getMessage("TIMER_SHUTDOWN",CLASSNAME));
        logger_.exit(TraceLevel.MIN, CLASSNAME, "shutdown");
    }

    public synchronized void addWakeUp(long delayInMillis, IWakeUp wakeup, Object data) throws IllegalStateException {
        Object[] args = {new Long(delayInMillis), wakeup, data};
        logger_.entry(TraceLevel.MIN, CLASSNAME, "addWakeUp",args);
        J2SETimerImpl.ACTTimerTask task = new J2SETimerImpl.ACTTimerTask(this,wakeup,data);
        // Zero or negative delays are rejected; the task built just above is then discarded
        // unscheduled.
        if (delayInMillis < 1) 
            throw new IllegalArgumentException();
        if(tasks_.containsKey(wakeup)) {
            throw new java.lang.IllegalStateException(Catalog.getMessage("DUPLICATE_SCHEDULING_ERROR",wakeup));
        }
        // The entry is stored before scheduling, so a task that fires at once finds its own entry
        // to remove and does not leave a stale one behind.
        tasks_.put(wakeup,task);
        timer_.schedule(task,delayInMillis);
        logger_.exit(TraceLevel.MIN, CLASSNAME, "addWakeUp",task);
    }

    public void removeWakeUp(IWakeUp wakeup) {
        logger_.entry(TraceLevel.MIN, CLASSNAME, "removeWakeUp",wakeup);
        // When the task has already run, its entry is gone, get returns null and nothing is
        // cancelled.
        ACTTimerTask task = (ACTTimerTask) tasks_.get(wakeup);
        if(task!=null) {
            task.cancel();
            tasks_.remove(wakeup);
        }
        logger_.exit(TraceLevel.MIN, CLASSNAME, "removeWakeUp", task);
    }

    public void setEngineExceptionListener(IEngineExceptionListener eeListener) {
        this.eeListener_ = eeListener;
    }
    public void clearEngineExceptionListener() {
        this.eeListener_ = null;
    }

    public String toString() {
        return new StringBuffer(this.getClass().getName())
        .append("[")
        .append("timer=")
        .append(this.timer_)
        .append(", tasks=")
        .append(this.tasks_)
        .append(", EngineExceptionListener=")
        .append(this.eeListener_)
        .append("]")
        .toString();
    }
    /**
     * One task per scheduled wakeup, run once on the timer's thread.
     */
    private static class ACTTimerTask extends java.util.TimerTask {
        private static final String COPYRIGHT = "\n" +
                "Licensed Materials - Property of Acme Vendor\n" +
                "(C)Copyright Acme Vendor 2006.\n" +
                "All Rights Reserved\n" +
                "US Government Users Restricted Rights - Use, duplication\n" +
                "or disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.\n"; 
        private final String CLASSNAME =  ACTTimerTask.class.getName();
        private final IWakeUp wakeUp;
        private final Object data;
        private final J2SETimerImpl owner;
        private EngineCollectionException ece = null;

        
        public ACTTimerTask(J2SETimerImpl timerImpl,IWakeUp w, Object o) {
            super();
            this.owner = timerImpl;
            this.wakeUp = w;
            this.data = o;
        }
        public void run() {
            owner.logger_.entry(TraceLevel.MIN, CLASSNAME, "run",this);
            // The entry is removed before the wakeup is called, so the wakeup may schedule itself
            // again from inside wakeUp without hitting the duplicate check in addWakeUp.
            owner.tasks_.remove(this.wakeUp);
            try {
              this.wakeUp.wakeUp(this.data);
            } catch(EngineCollectionException coce) {
                ece = coce;
            } catch (EngineException e) {
                owner.logger_.exception(LogLevel.ERROR,TraceLevel.MIN,CLASSNAME,"run",e);
                Object[] args = {e.getMessage()};
                ece = new EngineCollectionException("ENGINE_PROCESSING_ERROR",args);
                ece.addContributingException(e);
            } catch (Throwable t1) {
                owner.logger_.exception(LogLevel.ERROR,TraceLevel.MIN,CLASSNAME,"run",t1);
                Object[] args = {t1.getMessage()};
                ece = new EngineCollectionException("ENGINE_PROCESSING_ERROR",args);
                ece.addContributingException(new EngineException("UNEXPECTED_WAKEUP_EXCEPTION",t1));
            }
            if(owner.eeListener_!=null && ece!=null) {
                try {
                    owner.eeListener_.handleEngineException(ece);
                } catch(Throwable t) {
                    owner.logger_.exception(LogLevel.ERROR,TraceLevel.MIN,CLASSNAME,"run",t);
                }
            }
            owner.logger_.exit(TraceLevel.MIN, CLASSNAME, "run");
        }
    }

}
