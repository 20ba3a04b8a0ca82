package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.SirenPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * Siren element. It is removed when no paired peripheral matched its event ids.
 */
public class SirenUiElement extends SinglePeripheralUiElement {

    public SirenUiElement(List<String> eventIds, long key) {
        super(UiElementType.SIREN, eventIds, key);
    }

    @Override
    public ManagedView createNewManagedView(Context ctx) {
        return new SirenPeripheralUi(ctx, this, getPeripheral());
    }

}
