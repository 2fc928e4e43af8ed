package com.ibm.correlation;

/**
 * A rule set as the application hands it to an engine.
 *
 * @see com.ibm.correlation.engine.RuleSet
 */
public interface IRuleSet
{
}
