/*
 * Rule modifier holding a duration in milliseconds for a rule's action. configure sets it,
 * getDescription formats it for display, and addToPbRule writes it into the rule message.
 * getConfigurable returns this same object, so editing it changes the modifier itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRuleModifierDuration;
import com.raltatro.athome.center.model.IRuleModifierProviderDuration;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class RuleModifierDuration extends RuleModifierBase<IRuleModifierProviderDuration>
        implements IRuleModifierDuration {
    /**
     * Starts at zero and is never range-checked, so whatever configure receives reaches
     * addToPbRule unchanged.
     */
    private long mDuration;

    public RuleModifierDuration(IRuleModifierProviderDuration parent) {
        super(parent);
    }

    @Override
    public String getTitle(Context context) {
        return "Time: Duration";
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.rule_context_desc_duration,
                TimeFormat.getDuration(context, mDuration));
    }

    @Override
    public void configure(long durationInMs) {
        mDuration = durationInMs;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        rule.setActionDuration(mDuration);
    }

    @Override
    public IRuleModifierDuration getConfigurable() {
        return this;
    }
}
