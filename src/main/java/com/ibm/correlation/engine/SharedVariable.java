package com.ibm.correlation.engine;

import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IScope;

/**
 * A named value of a rule block that its rules share. It is set back to its
 * initial value each time it is loaded into an engine.
 */
public class SharedVariable extends Node
{
    private final Object mInitialValue;

    private Object mValue;

    /**
     * @param parent the block that is to hold the variable
     * @param name the variable's name within that block
     * @param initialValue the value it takes each time it is loaded
     */
    public
    SharedVariable(RuleBlock parent, String name, Object initialValue) {
        super(parent, name);
        mInitialValue = initialValue;
        mValue = initialValue;
    }

    /**
     * Sets the variable back to its initial value, in the scope of the block being loaded.
     *
     * @param scope the scope of the block that holds the variable
     * @throws EngineNodeException the variable cannot be initialized
     */
    public synchronized void
    initialize(IScope scope) throws EngineNodeException {
        mValue = mInitialValue;
    }

    /**
     * @return the variable's value
     */
    public synchronized Object
    getValue() {
        return mValue;
    }

    /**
     * @param value the variable's new value
     */
    public synchronized void
    setValue(Object value) {
        mValue = value;
    }

    public void
    accept(IPreorderVisitor visitor) throws EngineNodeException {
        visitor.visit(this);
    }

    public void
    accept(IInversePreorderVisitor visitor) throws EngineNodeException {
        visitor.visit(this);
    }
}
