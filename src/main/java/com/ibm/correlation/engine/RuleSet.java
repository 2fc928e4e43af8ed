package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRuleSet;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.TraceLevel;

import java.util.StringTokenizer;

/**
 * The root block of a tree of rule blocks, rules and shared variables, which an
 * application builds and hands to an engine. Nodes are found by their paths:
 * names joined by "/" from the root, such as "b1/b2/r1".
 */
public class RuleSet extends RuleBlock implements IRuleSet
{
    private static final String CLASSNAME = RuleSet.class.getName();

    private final ILogger mLgr;

    /** The engine that holds this rule set, or null. */
    private IEngineInternal mEngine = null;

    /**
     * @param context the context whose logger the rule set writes to
     * @param name the rule set's name
     */
    public
    RuleSet(ACTContext context, String name) {
        super(null, name);
        mLgr = context.getLogger(CLASSNAME);
    }

    public synchronized IEngineInternal
    getEngine() {
        return mEngine;
    }

    /**
     * @param path a node's path
     * @return the node, or null when there is none at that path
     */
    public Node
    findNode(String path) {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "findNode", path);
        Node node = null;
        RuleBlock block = this;
        StringTokenizer names = new StringTokenizer(path, "/");
        while (names.hasMoreTokens() && (block != null)) {
            node = block.getNode(names.nextToken());
            block = (node == null) ? null : node.asParent();
        }
        if (names.hasMoreTokens()) {
            node = null;
        }
        mLgr.exit(TraceLevel.MID, CLASSNAME, "findNode", node);
        return node;
    }

    /**
     * @param path a node's path
     * @return the block that holds or would hold that node, or null when there is none
     */
    public RuleBlock
    findParentOf(String path) {
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return this;
        }
        Node parent = findNode(path.substring(0, slash));
        return (parent == null) ? null : parent.asParent();
    }

    /**
     * Binds the rule set to an engine.
     *
     * @param engine the engine
     * @throws EngineException NODE_IN_USE when another engine holds the rule set
     */
    public synchronized void
    assignEngine(IEngineInternal engine) throws EngineException {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "assignEngine", getName());
        if ((mEngine != null) && (mEngine != engine)) {
            throw new EngineNodeException(getName(), "NODE_IN_USE", new Object[] { getName() });
        }
        mEngine = engine;
        mLgr.exit(TraceLevel.MID, CLASSNAME, "assignEngine");
    }

    /**
     * Releases the rule set from its engine.
     */
    public synchronized void
    unassignEngine() {
        mLgr.entry(TraceLevel.MID, CLASSNAME, "unassignEngine", getName());
        mEngine = null;
        mLgr.exit(TraceLevel.MID, CLASSNAME, "unassignEngine");
    }
}
