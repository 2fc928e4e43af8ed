package com.ibm.correlation.engine;

import com.ibm.correlation.EngineException;
import com.ibm.correlation.IRuleSet;

/**
 * Engine Interface for runtime changes
 *
 * 
 */
public interface IRuleManager
{
    /**
     * Fields declared in an interface are implicitly public, static and final. This String is a
     * compile-time constant, so any class that refers to it gets the text copied into its own
     * class file. Those classes see a new value only after they are recompiled.
     */
    public static final String COPYRIGHT =
    "\n\n(C) Copyright IBM Corp. 2006.\n\n";



    /**
     * Get the ruleset associated with this Engine
     * 
     * @return the ruleset if set
     **/
    public IRuleSet getRuleSet();


    /**
     * Set the ruleset associated with this Engine.
     * <p>
     * may only be set prior to initialize
     * <p>
     * @param ruleset 
     **/
    public void setRuleSet(IRuleSet ruleset)
    throws EngineException;

    /**
     * clears the stored ruleset
     * 
     **/
    public void clearRuleSet();


    /**
     * Add a ruleset at the end of the rules executed.
     * <p>
     * The ruleset will be internally named to identify the rules when added later.
     * <p>
     * @param ruleSetName
     * @param ruleSet
     **/
    public void add(String ruleSetName, IRuleSet ruleSet)
    throws EngineException;



    /**
     * Add a ruleset after another ruleset in the list of rules executed.
     * <p>
     * The ruleset will be internally named to identify the rules when added later.
     * <p>
     * @param ruleSetName
     * @param ruleSet
     * @param previousRuleSetName
     **/
    public void addAfter(String ruleSetName, IRuleSet ruleSet, String previousRuleSetName)
    throws EngineException;



    /**
     * Add a ruleset before another ruleset in the list of rules executed.
     * <p>
     * The ruleset will be internally named to identify the rules when added later.
     * <p>
     * @param ruleSetName
     * @param ruleSet
     * @param nextRuleSetName
     **/
    public void addBefore(String ruleSetName, IRuleSet ruleSet, String nextRuleSetName)
    throws EngineException;



    /**
     * Replace a ruleset with a ruleset.
     * <p>
     * The Rules will be internally named to identify the rules when added later.
     * <p>
     * @param ruleSetName
     * @param ruleSet
     **/
    public void replace(String ruleSetName, IRuleSet ruleSet)
    throws EngineException;



    /**
     * Remove a ruleset from the Engine
     * <p>
     * @param ruleSetName 
     **/
    public void remove(String ruleSetName)
    throws EngineException;


    /**
     * Activate the named ruleset.
     * <p>
     * The named ruleset will now be included in message processing.
     * <p>
     * @param ruleSetName
     * @return true if request succeded
     **/
    public boolean activate(String ruleSetName)
    throws EngineException;



    /**
     *  Deactivate the named ruleset.
     * <p>
     * The named ruleset will now be excluded from message processing.
     * <p> 
     * @param ruleSetName
     * @return true if request succeded
     **/
    public boolean deactivate(String ruleSetName)
    throws EngineException;


}
