package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RuleOnOffItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Rule element shown as an on/off action. Its first param must be the rule id.
 */
public class RuleOnOffUiElement extends RuleUiElement {

    public RuleOnOffUiElement(List<String> param, long id) {
        super(UiElementType.RULE_ACTION_SWITCH, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new RuleOnOffItemUi(ctx, this);
    }

}
