/*
 * UI element for a single motion peripheral; it builds a MotionPeripheralUi bound to this element
 * and to the peripheral supplied by the single-peripheral base class.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.MotionPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class MotionUiElement extends SinglePeripheralUiElement {

    public MotionUiElement(List<String> param, long id) {
        super(UiElementType.MOTION, param, id);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new MotionPeripheralUi(context, this, getPeripheral());
    }

}
