/*
 * Base for modifier providers: it passes the element id to RuleElementVirtualBase and makes
 * isProvider return true for every subclass.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IRuleModifierProvider;

public abstract class RuleModifierProviderBase extends RuleElementVirtualBase implements
        IRuleModifierProvider {
    public RuleModifierProviderBase(String id) {
        super(id);
    }

    @Override
    public final boolean isProvider() {
        return true;
    }
}
