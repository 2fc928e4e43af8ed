package com.ibm.correlation.engine;

import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IScope;

import java.util.ArrayList;

/**
 * A block of rules, shared variables and nested blocks, kept in definition order.
 * A block is its own scope: its path and the engine that holds its rule set.
 */
public class RuleBlock extends Node implements IScope
{
    private ArrayList mChildren = new ArrayList();

    /**
     * @param parent the block that is to hold this one
     * @param name the block's name within that block
     */
    public
    RuleBlock(RuleBlock parent, String name) {
        super(parent, name);
    }

    /**
     * @return the block's scope
     */
    public IScope
    getScope() {
        return this;
    }

    /**
     * @return the engine that holds the block's rule set, or null
     */
    public IEngineInternal
    getEngine() {
        return (getParent() == null) ? null : getParent().getEngine();
    }

    /**
     * @return "" for the root, otherwise the parent's path, the name and "/"
     */
    public String
    getPath() {
        return (getParent() == null) ? "" : getParent().getPath() + getName() + "/";
    }

    /**
     * @param childName the name of a child
     * @return the child, or null when there is none of that name
     */
    public synchronized Node
    getNode(String childName) {
        for (int i = 0; i < mChildren.size(); i++) {
            Node child = (Node) mChildren.get(i);
            if (child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @param childName the name of a child
     * @return the child's path
     */
    public String
    qualifyNodeName(String childName) {
        return getPath() + childName;
    }

    public RuleBlock
    asParent() {
        return this;
    }

    /**
     * Visits the block, then its children in definition order.
     */
    public void
    accept(IPreorderVisitor visitor) throws EngineNodeException {
        Object[] children = getChildren();
        visitor.startVisit(this);
        for (int i = 0; i < children.length; i++) {
            ((Node) children[i]).accept(visitor);
        }
        visitor.completeVisit(this);
    }

    /**
     * Visits the block, then its children from the last defined to the first.
     */
    public void
    accept(IInversePreorderVisitor visitor) throws EngineNodeException {
        Object[] children = getChildren();
        visitor.startVisit(this);
        for (int i = children.length - 1; i >= 0; i--) {
            ((Node) children[i]).accept(visitor);
        }
        visitor.completeVisit(this);
    }

    /**
     * @return a copy of the block holding copies of its children
     */
    public Node
    copy(RuleBlock newParent) {
        RuleBlock copy = (RuleBlock) super.copy(newParent);
        Object[] children = getChildren();
        copy.mChildren = new ArrayList();
        for (int i = 0; i < children.length; i++) {
            copy.mChildren.add(((Node) children[i]).copy(copy));
        }
        return copy;
    }

    synchronized Object[]
    getChildren() {
        return mChildren.toArray();
    }

    synchronized int
    getChildCount() {
        return mChildren.size();
    }

    /**
     * @throws EngineNodeException NO_ENGINE_NODE when there is no child of that name
     */
    synchronized int
    indexOfSibling(String name) throws EngineNodeException {
        Node sibling = getNode(name);
        if (sibling == null) {
            String path = qualifyNodeName(name);
            throw new EngineNodeException(path, "NO_ENGINE_NODE", new Object[] { path });
        }
        return mChildren.indexOf(sibling);
    }

    /**
     * @throws EngineNodeException DUPLICATE_NODE when there is a child of the node's name
     */
    synchronized void
    insertChild(Node child, int index) throws EngineNodeException {
        if (getNode(child.getName()) != null) {
            String path = qualifyNodeName(child.getName());
            throw new EngineNodeException(path, "DUPLICATE_NODE", new Object[] { path });
        }
        mChildren.add(index, child);
    }

    synchronized void
    removeChild(Node child) {
        mChildren.remove(child);
    }

    synchronized void
    replaceChild(Node child, int index) {
        mChildren.set(index, child);
    }
}
