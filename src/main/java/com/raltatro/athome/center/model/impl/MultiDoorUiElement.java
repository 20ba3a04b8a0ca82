/*
 * Door variant of the multi-peripheral element, showing between one and five door peripherals in a
 * MultiDoorPeripheralUi.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.MultiDoorPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * A MultiDoorUiElement is a UI element meant to display the values of multiple door peripherals of a given home.
 *
 */
public class MultiDoorUiElement extends MultiPeripheralUiElement {

    /**
     * The element asks to be removed once fewer than this many peripherals remain.
     */
    private static final int MIN_PERIPHERALS = 1;
    /**
     * Uids past the fifth resolved paired peripheral are ignored by the base constructor.
     */
    private static final int MAX_PERIPHERALS = 5;

    public MultiDoorUiElement(List<String> param, long id) {
        super(UiElementType.MULTI_DOOR, param, id, MIN_PERIPHERALS, MAX_PERIPHERALS);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new MultiDoorPeripheralUi(context, this, getInvolvedPeripherals());
    }

    @Override
    protected MultiPeripheralUiElement newInstance(List<String> param, long id) {
        return new MultiDoorUiElement(param, id);
    }

}
