/*
 * Unloads every rule of an engine tree while walking it in inverse preorder, ignoring shared
 * variables and block boundaries. No failure stops the walk: each is added to one
 * EngineCollectionException that the caller reads through getException after the walk. Because the
 * collection is created in the constructor, an instance gathers failures across every visit it
 * receives.
 */
package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRule;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;

import java.util.Iterator;

/**
 * Engine visitor to unload Engine rules
 * 
 */
public class Unloader implements IInversePreorderVisitor
{
    private static final String COPYRIGHT = "\n" +
        "Licensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - Use, duplication\n" +
        "or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    private static final String CLASSNAME = Unloader.class.getName();
    private static final String PACKAGENAME = Unloader.class.getPackage().getName();



    private ILogger mLgr;

    /**
     * Created empty in the constructor; an empty contributor list after the walk means every rule
     * unloaded.
     */
    private EngineCollectionException mECE;



    /**
     * Create an IRule unloader instance
     * <p>
     * @param context 
     **/
    public Unloader(ACTContext context)
    {
        mLgr = context.getLogger(PACKAGENAME);
        mLgr.entry(TraceLevel.MID, CLASSNAME, "ctor", context);

        mECE = new EngineCollectionException("UNLOAD_FAILED");

        mLgr.exit(TraceLevel.MID, CLASSNAME, "ctor");
    }



    /**
     * Returns the collection of exceptions gathered during unload
     * <p>

     * @return the collected exceptions, possibly without contributors
     **/
    public EngineCollectionException getException()
    { return mECE; }


    public void visit(SharedVariable sharedVar) { }

    public void visit(IRule rule)
    {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "visit", rule.getName());

        // Catching each failure here lets the walk go on to the remaining rules.
        try { rule.unload(); }
        catch (EngineNodeException e)
        { mECE.addContributingException(e); }
        catch (EngineCollectionException e)
        {
            /* Flatten the nested collection into its individual exceptions. */
            Iterator iter = e.getContributingExceptions().iterator();
            while (iter.hasNext())
                mECE.addContributingException((Throwable) iter.next());
        }
        catch (Throwable e)
        {
            // Any other throwable is wrapped so that the collection holds engine exceptions, and
            // logged because it was not expected from unload.
            EngineException x = new EngineException("UNEXPECTED_UNLOAD", e);
            mLgr.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "visit", x);
            mECE.addContributingException(x);
        }

        mLgr.exit(TraceLevel.MID, CLASSNAME, "visit");
    }

    public void startVisit(RuleBlock block) { }

    public void completeVisit(RuleBlock block) { }



}
