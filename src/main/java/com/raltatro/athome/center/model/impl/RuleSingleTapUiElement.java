package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RuleSingleTapItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Rule element shown as a single-tap action. Its first param must be the rule id.
 */
public class RuleSingleTapUiElement extends RuleUiElement {

    public RuleSingleTapUiElement(List<String> param, long id) {
        super(UiElementType.RULE_ACTION_TAP, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new RuleSingleTapItemUi(ctx, this);
    }

}
