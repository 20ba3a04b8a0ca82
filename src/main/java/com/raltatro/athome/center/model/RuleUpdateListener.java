/*
 * Callback contract: implementers receive the IRule handed to onRuleUpdate.
 */
package com.raltatro.athome.center.model;

public interface RuleUpdateListener {

    public void onRuleUpdate(IRule rule);
}
