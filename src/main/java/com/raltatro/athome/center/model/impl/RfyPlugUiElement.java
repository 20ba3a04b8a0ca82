/*
 * A single-peripheral UI element of type RFY_PLUG whose view is an RfyPeripheralUi built for this
 * element's peripheral; it matches the shutter element except for its UiElementType.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RfyPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class RfyPlugUiElement extends SinglePeripheralUiElement {

    public RfyPlugUiElement(final List<String> peripheralUids, final long uiElementDbId) {
        super(UiElementType.RFY_PLUG, peripheralUids, uiElementDbId);
    }

    @Override
    public ManagedView createNewManagedView(final Context context) {
        return new RfyPeripheralUi(context, this , getPeripheral());
    }

}
