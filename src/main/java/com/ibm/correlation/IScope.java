package com.ibm.correlation;

import com.ibm.correlation.engine.IEngineInternal;

/**
 * The scope of a rule block: where it stands in its rule set and which engine holds it.
 */
public interface IScope
{
    /**
     * @return the engine that holds the rule set, or null while no engine holds it
     */
    IEngineInternal getEngine();

    /**
     * @return the block's path: "" for the root, "b1/" for block b1, "b1/b2/" below it
     */
    String getPath();
}
