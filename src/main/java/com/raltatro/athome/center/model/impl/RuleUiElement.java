/*
 * Base for UI elements that stand for a rule instead of a peripheral. The rule id is parsed from
 * the first param when the element is built. No peripherals are involved, the element is never
 * marked for removal, and getInvolvedRules looks the rule up in PeripheralManager on each call.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class RuleUiElement extends UiElement {
    private long mRuleId;

    public RuleUiElement(UiElementType type, List<String> param, long id) {
        super(type, param, id);
        // The first param must parse as a long. An empty list or a non-numeric id throws here.
        mRuleId = Long.parseLong(param.get(0));
    }

    public long getRuleId() {
        return mRuleId;
    }

    @Override
    public boolean needsToBeRemoved() {
        return false;
    }

    @Override
    public UiElement getReplacementWithoutPeripheral(IPeripheral replacedPeripheral) {
        // No replacement is offered, since the element does not depend on a peripheral.
        return null;
    }

    @Override
    public Collection<IPeripheral> getInvolvedPeripherals() {
        return Collections.emptyList();
    }

    @Override
    public final Collection<IRule> getInvolvedRules() {
        IRule rule = PeripheralManager.getInstance().getRuleById(mRuleId);
        // A missing rule gives an empty list rather than null, so callers can iterate the result
        // either way.
        return rule != null ? Collections.singletonList(rule) : Collections.<IRule>emptyList();
    }

}
