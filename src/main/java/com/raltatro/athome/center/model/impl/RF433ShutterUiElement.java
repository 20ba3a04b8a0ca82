/*
 * UI element of type RF433_SHUTTER; like the plug element, each createNewManagedView call builds a
 * new RF433ReplayPeripheralUi for the given context, this element and its peripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.RF433ReplayPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class RF433ShutterUiElement extends SinglePeripheralUiElement {

    public RF433ShutterUiElement(List<String> params, long id) {
        super(UiElementType.RF433_SHUTTER, params, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new RF433ReplayPeripheralUi(context, this, getPeripheral());
    }

}
