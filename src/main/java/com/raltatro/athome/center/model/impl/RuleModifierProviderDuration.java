/*
 * Single shared provider of duration modifiers, with the fixed id TIME/Duration, a fixed title and
 * description, and the DURATION modifier type. newModifier and getConfigurable both create a fresh
 * RuleModifierDuration on each call, so a setting on one modifier never reaches another.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifierType;
import com.raltatro.athome.center.model.IRuleModifierDuration;
import com.raltatro.athome.center.model.IRuleModifierProviderDuration;

public class RuleModifierProviderDuration extends RuleModifierProviderBase
        implements IRuleModifierProviderDuration {
    /**
     * Because the constructor is private, this field holds the only instance.
     */
    public static final IRuleModifierProviderDuration INSTANCE =
            new RuleModifierProviderDuration();

    private RuleModifierProviderDuration() {
        super("TIME/Duration");
    }

    @Override
    public RuleModifierType getRuleModifierType() {
        return RuleModifierType.DURATION;
    }

    @Override
    public String getTitle(Context context) {
        return "Time: Duration";
    }

    @Override
    public String getDescription(Context context) {
        return "Rule's action lasts for a certain amount of time";
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.MODIFIER_DURATION;
    }

    @Override
    public IRuleModifierDuration newModifier() {
        return new RuleModifierDuration(this);
    }

    @Override
    public IRuleModifierProviderDuration getProvider() {
        return this;
    }

    @Override
    public IRuleModifierDuration getConfigurable() {
        return new RuleModifierDuration(this);
    }
}
