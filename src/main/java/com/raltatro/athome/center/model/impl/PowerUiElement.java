/*
 * UI element of type POWER built from its string parameters and id; each createNewManagedView call
 * builds a new PowerPeripheralUi for the given context, this element and its peripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.PowerPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class PowerUiElement extends SinglePeripheralUiElement {


    public PowerUiElement(List<String> params, long id) {
        super(UiElementType.POWER, params, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new PowerPeripheralUi(context, this, getPeripheral());
    }

}
