/*
 * Builds the engine's timer by reflection. createTimer takes the class name from the TIMER_CLASS
 * property when present, and otherwise asks getDefaultTimerClassName for one, run as a privileged
 * action. The chosen class must have a public constructor taking the context, the properties and
 * the parameter map, which all three are passed to. Every failure in naming, loading or
 * constructing the class reaches the caller as a TIMER_NOT_CONSTRUCTED EngineException.
 */
package com.ibm.correlation.engine.util.scheduler;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.ITimer;
import com.ibm.correlation.engine.IEngine;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.TraceLevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Properties;

/**
 * Factory for the ACT Timer.
 *
 * 
 *
 */
public class ACTTimerFactory
{
    private static final String COPYRIGHT = "\n" +
        "Licensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - Use, duplication\n" +
        "or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    private static final String CLASSNAME = ACTTimerFactory.class.getName();



    public static ITimer createTimer(final ACTContext context, Properties props, final HashMap parms)
    throws EngineException
    {
        String timerClsName = null;
        Constructor timerCtor = null;
        ITimer timerImpl = null;
        
        // Create logger object
        final ILogger logger = context.getLogger(CLASSNAME);
        
        // Trace point for entry
        logger.entry(TraceLevel.MIN,
                     CLASSNAME, "createTimer",
                     new Object[] {context, props, parms});
        
        // Use timer implementation class name from props (if specified)...
        if (props != null && props.containsKey(IEngine.TIMER_CLASS))
        {
            // An explicit property wins over any platform default, even when it names a class the
            // platform test would not choose.
            timerClsName = props.getProperty(IEngine.TIMER_CLASS);
        }
        
        // ...otherwise, use a platform-dependent default
        else
        {
            try 
            {
                
                // Reading system properties runs inside doPrivileged, so it succeeds when this
                // code has the permission even if its callers lack it.
                timerClsName = (String)AccessController.doPrivileged
                (
                    new PrivilegedExceptionAction()
                    {
                        public Object run() throws Exception
                        {
                            return getDefaultTimerClassName(logger, parms);
                        }
                    }
                );
                
            } 
            catch (PrivilegedActionException e)
            {
                // The EngineException thrown by getDefaultTimerClassName arrives wrapped in a
                // PrivilegedActionException, which is passed on here as the cause.
                throw new EngineException("TIMER_NOT_CONSTRUCTED", 
                                          new Object[] {timerClsName}, 
                                          e); 
            }                
        }
        
        // Trace point with timer class name
        logger.trace(TraceLevel.MID,
                     CLASSNAME, "createTimer",
                     "Timer implementation class: " + timerClsName);
        
        // Use Java reflection to load class, get its ctor, and new up an instance
        try
        {
            // getConstructor finds only a public constructor with exactly these three parameter
            // types; any other shape ends in the catch-all below.
            timerCtor =
                Class.forName(timerClsName).getConstructor(new Class[] {
                    ACTContext.class,
                    Properties.class,
                    HashMap.class,
                });

            timerImpl = (ITimer)timerCtor.newInstance(new Object[] {context, props, parms});
        }
        
        // Separate catch blocks unwrap the underlying cause where there is one;
        // all of them rethrow a generic EngineException.
        
        catch (InvocationTargetException e)
        {
            // Report the exception thrown inside the timer's constructor rather than the
            // reflection wrapper, falling back to the wrapper if it has no target.
            Throwable cause = e.getTargetException();
            
            if (cause == null)
                cause = e;
            
            throw new EngineException("TIMER_NOT_CONSTRUCTED", 
                                      new Object[] {timerClsName}, 
                                      cause);
        }
        catch (ExceptionInInitializerError e)
        {
            // A failure in the timer class's static initializer is unwrapped the same way.
            Throwable cause = e.getException();
            
            if (cause == null)
                cause = e;
            
            throw new EngineException("TIMER_NOT_CONSTRUCTED", 
                                      new Object[] {timerClsName}, 
                                      cause); 
        }
        catch (Throwable e)
        {
            // Covers an unknown class name, a missing constructor, a class that is not an ITimer
            // and any other failure.
            throw new EngineException("TIMER_NOT_CONSTRUCTED", 
                                      new Object[] {timerClsName}, 
                                      e); 
        }

        // Trace exit with new instance
        logger.exit(TraceLevel.MIN, CLASSNAME, "createTimer", timerImpl);
        
        return timerImpl;        
    }
    
    /**
     * Picks a timer class from the running platform. Java 1.4 or 1.5 selects the J2SE timer. A set
     * was.install.root overrides that with the J2EE timer, unless parms holds the J2CA bootstrap
     * context, which restores the J2SE timer.
     */
    private static String getDefaultTimerClassName(final ILogger logger, 
                                                   final HashMap parms) 
    throws EngineException
    {
        String timerClsName = null;
        String javaVersion = System.getProperty("java.version");
        String wasInstallRoot = System.getProperty("was.install.root");
        
        // Trace point for entry
        logger.entry(TraceLevel.MIN,
                     CLASSNAME, "getDefaultTimerClassName",
                     javaVersion, wasInstallRoot);

        //
        //  On Java 1.4 or 1.5, default to the J2SE timer.
        //  If a WebSphere install root is set...
        //     use the J2EE timer...
        //     unless a J2CA bootstrap context was passed in, then
        //     switch back to the J2SE timer
        //
        
        if (javaVersion.startsWith("1.4") || javaVersion.startsWith("1.5"))
            timerClsName = J2SETimerImpl.class.getName();
        
        // For example, version 1.5.0 with an install root and no bootstrap context first gets
        // J2SE, then J2EE here.
        if (wasInstallRoot != null)        
        {
            timerClsName = J2EETimerImpl.class.getName();
            if (null != parms)
                if (parms.containsKey(IEngine.J2CA_BOOTSTRAP_CONTEXT))
                    timerClsName = J2SETimerImpl.class.getName();
        }

        // Trace exit
        logger.exit(TraceLevel.MIN, CLASSNAME, "getDefaultTimerClassName", timerClsName);
                
        // When neither the version test nor the install root applies, this is null.
        return timerClsName;
    }
}
