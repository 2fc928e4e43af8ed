package com.ibm.correlation.engine;

import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IRule;

/**
 * Visits a tree of nodes against definition order: startVisit of a block, its
 * children from the last defined to the first, then completeVisit of the block.
 */
public interface IInversePreorderVisitor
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
