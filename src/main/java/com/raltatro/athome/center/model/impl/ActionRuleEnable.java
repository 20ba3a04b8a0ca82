/*
 * Models an action that enables or disables another rule, found by its id. configure stores the
 * rule id and two optional flags. getDescription looks up the rule through PeripheralManager to
 * name it in the text, and addToPbRule writes the id and any set flag into the protocol rule.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProviderRuleEnable;
import com.raltatro.athome.center.model.IActionRuleEnable;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionRuleEnable extends ActionVirtualBase<IActionProviderRuleEnable> implements IActionRuleEnable {

    private long mRuleId;
    /**
     * Null flags mean not set. They are left out of the protocol message, and a null enableOnStart
     * yields an empty description.
     */
    private Boolean mEnableOnStart;
    private Boolean mDisableOnStop;

    public ActionRuleEnable(IActionProviderRuleEnable provider) {
        super(provider);
        mEnableOnStart = null;
        mDisableOnStop = null;
    }

    @Override
    public Object clone() {
        // The copy comes from the provider and receives the id and both flags, so it holds its own
        // configuration.
        IActionRuleEnable ra = getProvider().newAction();
        ra.configure(mRuleId, mEnableOnStart, mDisableOnStop);
        return ra;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.rule_enable_title);
    }

    @Override
    public String getDescription(Context context) {
        String r = "";
        // The rule is looked up on every call, so the text follows the rule's current name; an
        // unknown id gives an empty string.
        IRule rule = PeripheralManager.getInstance().getRuleById(mRuleId);
        if (rule != null && mEnableOnStart != null) {
            if (mEnableOnStart) {
                // When enabling at start, only an explicit true for disable-on-stop gives the
                // start-enable text; null or false reads as a plain enable.
                if (mDisableOnStop == null || !mDisableOnStop) {
                    r = context.getString(R.string.item_rule_enable_text, rule.getName());
                } else {
                    r = context.getString(R.string.item_rule_startenable_text, rule.getName());
                }
            } else {
                // When disabling at start, only an explicit false for disable-on-stop gives the
                // start-disable text; null or true reads as a plain disable.
                if (mDisableOnStop != null && !mDisableOnStop) {
                    r = context.getString(R.string.item_rule_startdisable_text, rule.getName());
                } else {
                    r = context.getString(R.string.item_rule_disable_text, rule.getName());
                }
            }
        }
        return r;
    }

    @Override
    public IActionRuleEnable getConfigurable() {
        return this;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbRuleEnableAction.Builder ruleEnable = AppProtocol.PbRuleEnableAction.newBuilder();

        // The id is always written; if configure never ran, it is 0.
        ruleEnable.setRuleId(getRuleId());

        if (getEnableOnStart() != null) {
            ruleEnable.setEnableOnStart(getEnableOnStart());
        }

        if (getDisableOnStop() != null) {
            ruleEnable.setDisableOnStop(getDisableOnStop());
        }

        rule.addRuleEnableAction(ruleEnable);
    }

    @Override
    public void configure(long ruleId, Boolean enableOnStart, Boolean disableOnStop) {
        mRuleId = ruleId;
        mEnableOnStart = enableOnStart;
        mDisableOnStop = disableOnStop;
    }

    @Override
    public long getRuleId() {
        return mRuleId;
    }

    @Override
    public Boolean getEnableOnStart() {
        return mEnableOnStart;
    }

    @Override
    public Boolean getDisableOnStop() {
        return mDisableOnStop;
    }

    @Override
    public boolean mayHaveDurationSet() {
        return false;
    }

}
