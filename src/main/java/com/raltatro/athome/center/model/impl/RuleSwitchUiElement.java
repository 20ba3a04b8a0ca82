package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RuleSwitchItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Rule element shown as a rule switch. Its first event id must be the rule id.
 */
public class RuleSwitchUiElement extends RuleUiElement {

    public RuleSwitchUiElement(List<String> eventIds, long key) {
        super(UiElementType.RULE_SWITCH, eventIds, key);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new RuleSwitchItemUi(ctx, this);
    }

}
