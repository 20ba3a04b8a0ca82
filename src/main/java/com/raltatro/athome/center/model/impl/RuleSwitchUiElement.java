package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RuleSwitchItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Rule element shown as a rule switch. Its first param must be the rule id.
 */
public class RuleSwitchUiElement extends RuleUiElement {

    public RuleSwitchUiElement(List<String> param, long id) {
        super(UiElementType.RULE_SWITCH, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new RuleSwitchItemUi(ctx, this);
    }

}
