/*
 * Camera entry in the UI element list: it is tagged UiElementType.CAMERA, and createNewManagedView
 * builds a fresh CameraPeripheralUi bound to this element and its peripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.CameraPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class CameraUiElement extends SinglePeripheralUiElement {

    public CameraUiElement(List<String> param, long id) {
        super(UiElementType.CAMERA, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new CameraPeripheralUi(context, this, getPeripheral());
    }
}
