package com.ibm.correlation.engine;

import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRule;

/**
 * A node of a rule set: a rule block, a shared variable, or a rule of the
 * application's (a Node that implements {@link IRule}). Each node has a name that is
 * unique within its block, and nodes are equal only to themselves.
 */
public abstract class Node implements Cloneable
{
    private final String mName;

    private RuleBlock mParent;

    private boolean mActive = true;

    /**
     * Creates a node for the given block. It joins the block's children only when
     * one of the addToParent methods is called.
     *
     * @param parent the block that is to hold the node
     * @param name the node's name within that block
     */
    protected
    Node(RuleBlock parent, String name) {
        mParent = parent;
        mName = name;
    }

    /**
     * @return the node's name within its block
     */
    public String
    getName() {
        return mName;
    }

    /**
     * @return the block that holds the node, or null for the root of a rule set
     */
    public RuleBlock
    getParent() {
        return mParent;
    }

    /**
     * @param parent the block that is to hold the node
     */
    public void
    setParent(RuleBlock parent) {
        mParent = parent;
    }

    /**
     * Appends the node to its block's children.
     *
     * @throws EngineNodeException DUPLICATE_NODE when the block has a child of this name
     */
    public void
    addToParent() throws EngineNodeException {
        mParent.insertChild(this, mParent.getChildCount());
    }

    /**
     * Inserts the node right after the given sibling.
     *
     * @param sibling the name of a child of the block
     * @throws EngineNodeException NO_ENGINE_NODE when there is no such sibling,
     *         DUPLICATE_NODE when the block has a child of this name
     */
    public void
    addToParentAfter(String sibling) throws EngineNodeException {
        mParent.insertChild(this, mParent.indexOfSibling(sibling) + 1);
    }

    /**
     * Inserts the node right before the given sibling.
     *
     * @param sibling the name of a child of the block
     * @throws EngineNodeException NO_ENGINE_NODE when there is no such sibling,
     *         DUPLICATE_NODE when the block has a child of this name
     */
    public void
    addToParentBefore(String sibling) throws EngineNodeException {
        mParent.insertChild(this, mParent.indexOfSibling(sibling));
    }

    /**
     * Takes the node out of its block's children.
     */
    public void
    removeFromParent() {
        mParent.removeChild(this);
    }

    /**
     * Puts the node in the place of its block's child of the same name.
     *
     * @throws EngineNodeException NO_ENGINE_NODE when the block has no child of this name
     */
    public void
    replaceInParent() throws EngineNodeException {
        mParent.replaceChild(this, mParent.indexOfSibling(mName));
    }

    /**
     * Copies the node for the given block, which it does not join yet.
     * The copy of a rule block holds copies of all its children.
     *
     * @param newParent the block that is to hold the copy
     * @return the copy
     */
    public Node
    copy(RuleBlock newParent) {
        try {
            Node copy = (Node) clone();
            copy.mParent = newParent;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Lets the visitor visit this rule.
     */
    public void
    accept(IPreorderVisitor visitor) throws EngineNodeException {
        visitor.visit(asRule());
    }

    /**
     * Lets the visitor visit this rule.
     */
    public void
    accept(IInversePreorderVisitor visitor) throws EngineNodeException {
        visitor.visit(asRule());
    }

    /**
     * @return this node as a rule block, or null when it is none
     */
    public RuleBlock
    asParent() {
        return null;
    }

    /**
     * @return this node as a rule, or null when it is none
     */
    public IRule
    asRule() {
        return (this instanceof IRule) ? (IRule) this : null;
    }

    /**
     * Makes the node active again.
     *
     * @return true when the node was inactive
     */
    public synchronized boolean
    activate() {
        boolean changed = !mActive;
        mActive = true;
        return changed;
    }

    /**
     * Makes the node inactive, and with it everything its block holds.
     *
     * @return true when the node was active
     */
    public synchronized boolean
    deactivate() {
        boolean changed = mActive;
        mActive = false;
        return changed;
    }

    /**
     * Read by a rule to take no events while it is inactive.
     *
     * @return true when neither the node nor any block enclosing it is deactivated
     */
    public synchronized boolean
    isActive() {
        return mActive && ((mParent == null) || mParent.isActive());
    }
}
