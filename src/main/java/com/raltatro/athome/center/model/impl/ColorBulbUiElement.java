/*
 * Color bulb entry in the UI element list: it is tagged UiElementType.COLOR_BULB, and each
 * createNewManagedView call builds a new ColorBulbPeripheralUi bound to this element and its
 * peripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.ColorBulbPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class ColorBulbUiElement extends SinglePeripheralUiElement {

    public ColorBulbUiElement(List<String> param, long id) {
        super(UiElementType.COLOR_BULB, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new ColorBulbPeripheralUi(context, this, getPeripheral());
    }
}
