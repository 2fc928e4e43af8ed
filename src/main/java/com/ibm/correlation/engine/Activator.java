/*
 * Asks each visited rule to schedule its activation, and catches and logs every failure instead of
 * stopping the walk, so the remaining rules are still activated. Failures from all visited rules
 * gather in one collection exception held by the visitor, which getException returns once the
 * traversal is done. Shared variables and rule block boundaries are ignored.
 */
package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRule;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;

/**
 * The Activator is an IPreorderVisitor that visits rules and calls
 * their scheduleActivation methods. Failures are collected in an
 * EngineCollectionException.
 */
public class Activator implements IPreorderVisitor
{
    private static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n(C)Copyright Example Vendor 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

    private static final String CLASSNAME = Activator.class.getName();
    private static final String PACKAGENAME = Activator.class.getPackage().getName();

    private ILogger mLgr;
    private EngineCollectionException mECE;

    public
    Activator(ACTContext context) {
        mLgr = context.getLogger(PACKAGENAME);
        mLgr.entry(TraceLevel.MID, CLASSNAME, "ctor", context);
        // Created once per visitor, so contributing exceptions accumulate across every rule this
        // instance visits.
        mECE = new EngineCollectionException("ACTIVATION_FAILED");
        mLgr.exit(TraceLevel.MID, CLASSNAME, "ctor");
    }

    /**
     * Returns the same instance whether or not any rule failed; a caller inspects its contents
     * rather than testing for null.
     */
    public EngineCollectionException
    getException() { return(mECE); }

/* ================================================================ */
/* interface IPreorderVisitor                                       */
/* ================================================================ */

    public void
    visit(SharedVariable r) {
        // Nothing to activate for shared variables.
    }

    public void
    visit(IRule r) {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "visit", r.getName());
        try {
            r.scheduleActivation();
        } catch (EngineNodeException e) {
            mLgr.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "visit", e);
            mECE.addContributingException(e);
        } catch (Exception e) {
            // Exceptions of any other type are wrapped in an EngineNodeException named with the
            // rule's parent-qualified name, so each contributing exception is an
            // EngineNodeException.
            String name = r.getParent().qualifyNodeName(r.getName());

            EngineNodeException ene = new EngineNodeException(
				name,
				"UNEXPECTED_SCHEDULEACTIVATION_EXCEPTION",
				new Object[] { name },
				e );
            mLgr.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "visit", ene);
            mECE.addContributingException(ene);
        }
        // Reached on success and on failure alike, since both catch blocks absorb the exception.
        mLgr.exit(TraceLevel.MID, CLASSNAME, "visit");
    }

    public void
    startVisit(RuleBlock r) {
        // Not needed by this visitor.
    }

    public void
    completeVisit(RuleBlock r) {
        // Not needed by this visitor.
    }

}
