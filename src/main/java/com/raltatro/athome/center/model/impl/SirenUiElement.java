/*
 * UI element for a siren. It builds a SirenPeripheralUi around the peripheral that
 * SinglePeripheralUiElement chose from the params.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.SirenPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Siren element. It is removed when no paired peripheral matched its params.
 */
public class SirenUiElement extends SinglePeripheralUiElement {

    public SirenUiElement(List<String> param, long id) {
        super(UiElementType.SIREN, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        // Builds a new view on each call, passing both this element and its chosen peripheral.
        return new SirenPeripheralUi(ctx, this, getPeripheral());
    }

}
