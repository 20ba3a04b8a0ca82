/*
 * UI element of type PRESENCE built from its string parameters and id; each createNewManagedView
 * call builds a new PresencePeripheralUi for the given context, this element and its peripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.PresencePeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class PresenceUiElement extends SinglePeripheralUiElement {


    public PresenceUiElement(List<String> params, long id) {
        super(UiElementType.PRESENCE, params, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new PresencePeripheralUi(context, this, getPeripheral());
    }

}
