/*
 * A short example of what an application does with the engine: it writes two small
 * rules and an event type of its own, installs them, feeds events and shuts down.
 * Run it with: mvn -q test-compile exec:java
 */
import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IEventProcessor;
import com.ibm.correlation.IRule;
import com.ibm.correlation.engine.ACTEngineFactory;
import com.ibm.correlation.engine.ExecutionData;
import com.ibm.correlation.engine.IEngine;
import com.ibm.correlation.engine.Node;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.engine.RuleSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Example
{
    /** An event of the application: a type and a text. */
    static class Event implements IEvent
    {
        final String type, text;

        Event(String type, String text) { this.type = type; this.text = text; }

        public String getType() { return type; }

        public String toString() { return type + " \"" + text + "\""; }
    }

    /** A rule that prints each event it sees, for one event type or for any. */
    static class PrintingRule extends Node implements IRule, IEventProcessor
    {
        final String type;

        PrintingRule(RuleBlock parent, String name, String type) {
            super(parent, name);
            this.type = type;
        }

        public void load() { }
        public void unload() { }
        public void scheduleActivation() { }

        public Map getEventTypedProcessors() {
            Map processors = new HashMap();
            processors.put(type, this);
            return processors;
        }

        public boolean processEvent(IEvent event, ExecutionData data) {
            System.out.println("  rule " + getName() + " saw " + event);
            return true;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty(IEngine.TIMER_CLASS,
                          "com.ibm.correlation.engine.util.scheduler.J2SETimerImpl");
        IEngine engine = ACTEngineFactory.createEngine(new ACTContext(), props);

        RuleSet ruleSet = new RuleSet(new ACTContext(), "example");
        RuleBlock block = new RuleBlock(ruleSet, "logins");
        block.addToParent();
        new PrintingRule(block, "failedLogin", "LOGIN_FAILED").addToParent();
        new PrintingRule(block, "anyEvent", IEvent.NO_TYPE).addToParent();
        engine.setRuleSet(ruleSet);

        IEvent[] events = {
            new Event("LOGIN_FAILED", "alice, wrong password"),
            new Event("LOGIN_OK", "bob"),
        };
        for (int i = 0; i < events.length; i++) {
            System.out.println("processEvent(" + events[i] + ")");
            System.out.println("  returned " + engine.processEvent(events[i]));
        }

        try {
            engine.processEvent("logins/noSuchRule", events[0]);
        } catch (EngineNodeException e) {
            System.out.println("processEvent(\"logins/noSuchRule\", ...) was rejected: " + e.getMessage());
        }

        engine.shutdown();
        System.out.println("engine shut down");
    }
}
