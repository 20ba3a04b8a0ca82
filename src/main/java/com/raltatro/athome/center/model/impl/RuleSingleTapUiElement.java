package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RuleSingleTapItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Rule element shown as a single-tap action. Its first event id must be the rule id.
 */
public class RuleSingleTapUiElement extends RuleUiElement {

    public RuleSingleTapUiElement(List<String> eventIds, long key) {
        super(UiElementType.RULE_ACTION_TAP, eventIds, key);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new RuleSingleTapItemUi(ctx, this);
    }

}
