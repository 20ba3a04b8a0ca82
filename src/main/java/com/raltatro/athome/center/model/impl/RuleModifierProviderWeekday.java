/*
 * Singleton provider for weekday rule modifiers. It reports the weekday modifier and element
 * types, gives a fixed title and description, and creates RuleModifierWeekday instances bound to
 * itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifierType;
import com.raltatro.athome.center.model.IRuleModifierProviderWeekday;
import com.raltatro.athome.center.model.IRuleModifierWeekday;

public class RuleModifierProviderWeekday extends RuleModifierProviderBase implements IRuleModifierProviderWeekday {

    /**
     * The only instance, since the constructor is private.
     */
    public final static IRuleModifierProviderWeekday INSTANCE = new RuleModifierProviderWeekday();

    private RuleModifierProviderWeekday() {
        // Passes a fixed key to the base class for every weekday provider.
        super("TIME/Weekday");
    }

    @Override
    public RuleModifierType getRuleModifierType() {
        return RuleModifierType.WEEK_DAY;
    }

    @Override
    public String getTitle(Context ctx) {
        // FIXME l10n
        return "Time: Weekdays";
    }

    @Override
    public String getDescription(Context ctx) {
        // FIXME l10n
        return "Rule active only on certain Weekdays";
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.MODIFIER_WEEK_DAY;
    }

    @Override
    public IRuleModifierWeekday newModifier() {
        return new RuleModifierWeekday(this);
    }

    @Override
    public IRuleModifierProviderWeekday getProvider() {
        return this;
    }

    /**
     * Returns a fresh modifier on each call rather than a shared one, so each configuration starts
     * with an empty day set.
     */
    @Override
    public IRuleModifierWeekday getConfigurable() {
        return newModifier();
    }

}
