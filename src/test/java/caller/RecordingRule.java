package caller;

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
import com.ibm.correlation.engine.util.scheduler.J2SETimerImpl;
import com.ibm.correlation.messages.Catalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;

/**
 * A rule as a caller writes one: it records its loads, unloads, activations and the
 * events it takes in a shared log, and can be told to fail, forward or exit.
 */
public class RecordingRule extends Node implements IRule, IEventProcessor
{
    public final List log;
    private final String[] types;
    public boolean failLoad, failUnload, failActivation, failEvent;
    public int exitCmd = 0;
    public String forwardTo = null;

    public RecordingRule(RuleBlock parent, String name, List log, String[] types) {
        super(parent, name);
        this.log = log;
        this.types = types;
    }

    /** Creates the rule and appends it to its block. */
    public static RecordingRule add(RuleBlock parent, String name, List log, String[] types)
            throws EngineNodeException {
        RecordingRule rule = new RecordingRule(parent, name, log, types);
        rule.addToParent();
        return rule;
    }

    private EngineNodeException failure() {
        return new EngineNodeException(getName(), "NO_SUCH_RULE_OR_RULEBLOCK", new Object[] { getName() });
    }

    public void load() throws EngineNodeException {
        if (failLoad) throw failure();
        log.add("load " + getName());
    }

    public void unload() throws EngineNodeException {
        log.add("unload " + getName());
        if (failUnload) throw failure();
    }

    public void scheduleActivation() throws EngineNodeException {
        if (failActivation) throw failure();
        log.add("activate " + getName());
    }

    public Map getEventTypedProcessors() {
        Map processors = new HashMap();
        for (int i = 0; i < types.length; i++) {
            processors.put(types[i], this);
        }
        return processors;
    }

    public boolean processEvent(IEvent event, ExecutionData data) throws EngineException {
        if (!isActive()) return false;
        Object context = getParent().getScope().getEngine().getExternalContext("ctx");
        log.add(getName() + " " + event.getType() + ((context == null) ? "" : " " + context));
        if (failEvent) throw failure();
        if (forwardTo != null) getParent().getScope().getEngine().forwardEvent(forwardTo, event, data);
        if (exitCmd != 0) data.setExitCmd(exitCmd);
        return true;
    }

    /** An engine on the plain Java timer, with the given further properties (name, value, ...). */
    public static IEngine engine(String[] props) throws EngineException {
        Properties p = new Properties();
        p.setProperty(IEngine.TIMER_CLASS, J2SETimerImpl.class.getName());
        for (int i = 0; i < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        return ACTEngineFactory.createEngine(new ACTContext(), p);
    }

    /** Fails unless the exception's message is the catalog text of key with arg. */
    public static void assertMessage(Exception e, String key, Object arg) {
        Assert.assertEquals(Catalog.getMessage(key, arg), e.getMessage());
    }

    /** An event of a given type. */
    public static class Event implements IEvent
    {
        private final String type;

        public Event(String type) { this.type = type; }

        public String getType() { return type; }
    }
}
