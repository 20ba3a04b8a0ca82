/*
 * A door UI element tied to one peripheral and shown through a magnetic-switch view; the parameter
 * list and id go unchanged to the base class with the DOOR type.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.MagneticSwitchPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class DoorUiElement extends SinglePeripheralUiElement {

    public DoorUiElement(List<String> param, long id) {
        super(UiElementType.DOOR, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new MagneticSwitchPeripheralUi(context, this, getPeripheral());
    }
}
