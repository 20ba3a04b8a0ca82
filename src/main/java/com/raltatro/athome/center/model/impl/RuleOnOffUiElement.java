package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RuleOnOffItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Rule element shown as an on/off action. Its first event id must be the rule id.
 */
public class RuleOnOffUiElement extends RuleUiElement {

    public RuleOnOffUiElement(List<String> eventIds, long key) {
        super(UiElementType.RULE_ACTION_SWITCH, eventIds, key);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new RuleOnOffItemUi(ctx, this);
    }

}
