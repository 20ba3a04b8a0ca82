/*
 * UI element for a switch. It builds a SwitchPeripheralUi around the peripheral that
 * SinglePeripheralUiElement chose from the params.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.SwitchPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Switch element. It is removed when no paired peripheral matched its params.
 */
public class SwitchUiElement extends SinglePeripheralUiElement {

    public SwitchUiElement(List<String> param, long id) {
        super(UiElementType.SWITCH, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        // Builds a new view on each call, passing both this element and its chosen peripheral.
        return new SwitchPeripheralUi(ctx, this, getPeripheral());
    }
}
