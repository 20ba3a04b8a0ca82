package com.raltatro.athome.center.model;

/** Defines an action which will enable a rule */
public interface IActionRuleEnable extends IAction {
    /** Returns the rule ID of this action */
    long getRuleId();

    /** Returns if rule should be enabled on start */
    Boolean getEnableOnStart();

    /** Returns if rule should be disabled on stop */
    Boolean getDisableOnStop();

    /** Configure the action according to the supplied parameters */
    void configure(long ruleId, Boolean enableOnStart, Boolean disableOnStop);

    /**
     * Provider accessors are narrowed to the rule enable provider. The enable and disable flags
     * are boxed Booleans, so they can hold null.
     */
    @Override
    IActionProviderRuleEnable getActionProvider();

    @Override
    IActionProviderRuleEnable getProvider();

    @Override
    IActionRuleEnable getConfigurable();
}
