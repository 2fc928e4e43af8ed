package com.ibm.correlation.engine;

import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRule;

/**
 * Visits a tree of nodes in definition order: startVisit of a block, its children
 * in the order they were defined, then completeVisit of the block.
 */
public interface IPreorderVisitor
{
    /** Visits a shared variable. */
    void visit(SharedVariable sharedVar) throws EngineNodeException;

    /** Visits a rule. */
    void visit(IRule rule) throws EngineNodeException;

    /** Called before the children of a block. */
    void startVisit(RuleBlock block) throws EngineNodeException;

    /** Called after the children of a block. */
    void completeVisit(RuleBlock block) throws EngineNodeException;
}
