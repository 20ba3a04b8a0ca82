package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.SwitchPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Switch element. It is removed when no paired peripheral matched its event ids.
 */
public class SwitchUiElement extends SinglePeripheralUiElement {

    public SwitchUiElement(List<String> eventIds, long key) {
        super(UiElementType.SWITCH, eventIds, key);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new SwitchPeripheralUi(ctx, this, getPeripheral());
    }
}
