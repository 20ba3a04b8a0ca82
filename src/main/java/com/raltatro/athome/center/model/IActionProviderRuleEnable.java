package com.raltatro.athome.center.model;

/**
 * Narrows getProvider, getConfigurable and newAction to the rule enable types.
 */
public interface IActionProviderRuleEnable extends IActionProvider {
    @Override
    IActionProviderRuleEnable getProvider();

    @Override
    IActionRuleEnable getConfigurable();

    /** Creates a new rule enable action instance */
    IActionRuleEnable newAction();
}
