package caller;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.engine.IEngine;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.engine.RuleSet;
import com.ibm.correlation.engine.SharedVariable;
import com.ibm.correlation.engine.util.scheduler.J2SETimerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * Rule sets in an engine: create, load, activate, and change them at run time.
 */
public class RuleSetTest extends TestCase
{
    static final String[] A = { "A" };
    static final RecordingRule.Event EVENT_A = new RecordingRule.Event("A");

    List log = new ArrayList();
    RuleSet rs = new RuleSet(new ACTContext(), "rs");
    RuleBlock b1 = new RuleBlock(rs, "b1");
    IEngine engine;

    protected void setUp() throws Exception {
        b1.addToParent();
        engine = RecordingRule.engine(new String[0]);
    }

    protected void tearDown() throws Exception {
        engine.shutdown();
    }

    static List list(String[] items) {
        return Arrays.asList(items);
    }

    /** Creates a block and appends it to its parent. */
    static RuleBlock block(RuleBlock parent, String name) throws EngineNodeException {
        RuleBlock block = new RuleBlock(parent, name);
        block.addToParent();
        return block;
    }

    public void testCreateEngine() throws Exception {
        engine.setRuleSet(rs);
        assertTrue(rs.getEngine().getTimer() instanceof J2SETimerImpl);

        IEngine untimed = RecordingRule.engine(new String[] { IEngine.TIMER_SUPPORT, "false" });
        RuleSet other = new RuleSet(new ACTContext(), "other");
        untimed.setRuleSet(other);
        assertNull(other.getEngine().getTimer());
        untimed.shutdown();

        try {
            RecordingRule.engine(new String[] { IEngine.TIMER_CLASS, "no.such.Timer" });
            fail();
        } catch (EngineException e) {
            RecordingRule.assertMessage(e, "NO_TIMER_FOR_ENGINE", null);
        }
    }

    public void testSetAndClearRuleSet() throws Exception {
        SharedVariable sv = new SharedVariable(b1, "sv", "initial");
        sv.addToParent();
        RecordingRule.add(rs, "r1", log, A);
        RecordingRule.add(block(b1, "b2"), "r2", log, A);
        sv.setValue("changed");

        engine.setRuleSet(rs);
        assertEquals("initial", sv.getValue());
        assertEquals(list(new String[] { "load r2", "load r1", "activate r2", "activate r1" }), log);
        assertSame(rs, engine.getRuleSet());
        assertSame(engine, b1.getScope().getEngine());

        log.clear();
        assertTrue(engine.processEvent(EVENT_A));
        assertEquals(list(new String[] { "r2 A", "r1 A" }), log);

        log.clear();
        engine.clearRuleSet();
        assertEquals(list(new String[] { "unload r1", "unload r2" }), log);
        assertNull(b1.getScope().getEngine());
        assertNotSame(rs, engine.getRuleSet());
    }

    public void testLoadFailureBacksOut() throws Exception {
        RecordingRule.add(b1, "r1", log, A);
        RecordingRule.add(rs, "r2", log, A).failLoad = true;
        try {
            engine.setRuleSet(rs);
            fail();
        } catch (EngineNodeException e) {
            assertEquals("r2", e.getNodeName());
        }
        assertEquals(list(new String[] { "load r1", "unload r1" }), log.subList(0, 2));
        assertNull(rs.getEngine());
        assertNotSame(rs, engine.getRuleSet());
    }

    public void testActivationFailuresAreCollected() throws Exception {
        RecordingRule.add(rs, "r1", log, A).failActivation = true;
        RecordingRule.add(rs, "r2", log, A);
        RecordingRule.add(b1, "r3", log, A).failActivation = true;
        try {
            engine.setRuleSet(rs);
            fail();
        } catch (EngineCollectionException e) {
            assertEquals(2, e.getContributingExceptions().size());
        }
        assertSame(rs, engine.getRuleSet());
        log.clear();
        engine.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r3 A", "r1 A", "r2 A" }), log);
    }

    public void testAddMovesOrCopiesIntoPlace() throws Exception {
        RecordingRule.add(b1, "r1", log, A);
        RecordingRule.add(b1, "r3", log, A);
        engine.setRuleSet(rs);
        RuleSet provided = new RuleSet(new ACTContext(), "provided");
        RuleBlock p1 = block(provided, "b1");
        RecordingRule.add(p1, "r2", log, A);
        RecordingRule.add(p1, "r0", log, A);
        RecordingRule.add(p1, "r4", log, A);
        RecordingRule.add(block(provided, "b2"), "r5", log, A);

        log.clear();
        engine.addAfter("b1/r2", provided, "r1");
        assertEquals(list(new String[] { "load r2", "activate r2" }), log);
        engine.addBefore("b1/r0", provided, "r1");
        engine.add("b1/r4", provided);
        engine.add("b2", provided);
        assertNull(provided.findNode("b1/r2"));

        log.clear();
        engine.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r0 A", "r1 A", "r2 A", "r3 A", "r4 A", "r5 A" }), log);

        IEngine copying = RecordingRule.engine(new String[] { IEngine.COPY_PROVIDED_NODES, "true" });
        RuleSet own = new RuleSet(new ACTContext(), "own");
        block(own, "b1");
        copying.setRuleSet(own);
        RecordingRule r6 = RecordingRule.add(p1, "r6", log, A);
        copying.add("b1/r6", provided);
        assertSame(r6, provided.findNode("b1/r6"));
        assertNotSame(r6, own.findNode("b1/r6"));
        log.clear();
        copying.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r6 A" }), log);
        copying.shutdown();
    }

    public void testAddErrors() throws Exception {
        RecordingRule.add(b1, "r1", log, A);
        engine.setRuleSet(rs);
        RuleSet provided = new RuleSet(new ACTContext(), "provided");
        RecordingRule.add(block(provided, "b1"), "r1", log, A);
        RecordingRule.add(block(provided, "b9"), "r9", log, A);

        String[][] calls = {
            { "b1/none", null, "NO_PROVIDED_NODE", "b1/none" },
            { "b1/r1", "inUse", "NODE_IN_USE", "b1/r1" },
            { "b9/r9", null, "NO_ENGINE_NODE", "b9/" },
            { "b1/r1", null, "DUPLICATE_NODE", "b1/r1" },
        };
        for (int i = 0; i < calls.length; i++) {
            try {
                engine.add(calls[i][0], (calls[i][1] == null) ? provided : rs);
                fail(calls[i][2]);
            } catch (EngineNodeException e) {
                RecordingRule.assertMessage(e, calls[i][2], calls[i][3]);
            }
        }
        RecordingRule.add((RuleBlock) provided.findNode("b1"), "r2", log, A);
        try {
            engine.addAfter("b1/r2", provided, "nosuch");
            fail();
        } catch (EngineNodeException e) {
            RecordingRule.assertMessage(e, "NO_ENGINE_NODE", "b1/nosuch");
        }
    }

    public void testReplaceTakesThePlace() throws Exception {
        RecordingRule.add(b1, "r1", log, A);
        List oldLog = new ArrayList();
        RecordingRule.add(b1, "r2", oldLog, A);
        RecordingRule.add(b1, "r3", log, A);
        engine.setRuleSet(rs);
        RuleSet provided = new RuleSet(new ACTContext(), "provided");
        RecordingRule.add(block(provided, "b1"), "r2", log, new String[] { IEvent.NO_TYPE });

        log.clear();
        engine.replace("b1/r2", provided);
        assertEquals("unload r2", oldLog.get(oldLog.size() - 1));
        assertEquals(list(new String[] { "load r2", "activate r2" }), log);

        log.clear();
        engine.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r1 A", "r2 A", "r3 A" }), log);
        assertEquals(3, oldLog.size());
    }

    public void testRemove() throws Exception {
        RecordingRule.add(b1, "r1", log, A);
        RecordingRule.add(b1, "r2", log, A);
        engine.setRuleSet(rs);

        log.clear();
        engine.remove("b1/r1");
        assertEquals(list(new String[] { "unload r1" }), log);
        assertNull(rs.findNode("b1/r1"));

        log.clear();
        engine.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r2 A" }), log);
    }

    public void testActivateAndDeactivate() throws Exception {
        RecordingRule.add(b1, "r1", log, A);
        RecordingRule.add(rs, "r2", log, A);
        engine.setRuleSet(rs);

        assertTrue(engine.deactivate("b1"));
        assertFalse(engine.deactivate("b1"));
        log.clear();
        engine.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r2 A" }), log);

        assertTrue(engine.activate("b1"));
        assertFalse(engine.activate("b1"));
        log.clear();
        engine.processEvent(EVENT_A);
        assertEquals(list(new String[] { "r1 A", "r2 A" }), log);

        try {
            engine.deactivate("b1/nosuch");
            fail();
        } catch (EngineNodeException e) {
            RecordingRule.assertMessage(e, "NO_ENGINE_NODE", "b1/nosuch");
        }
    }
}
