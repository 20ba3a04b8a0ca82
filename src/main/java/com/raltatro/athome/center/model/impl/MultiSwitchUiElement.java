/*
 * Switch variant of the multi-peripheral element, showing between one and four switches in a
 * MultiSwitchPeripheralUi.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.MultiSwitchPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * A MultiSwitchUiElement is a UI element meant to display the values of multiple switches of a given home.
 *
 */
public class MultiSwitchUiElement extends MultiPeripheralUiElement {

    /**
     * The element asks to be removed once fewer than this many peripherals remain.
     */
    private static final int MIN_PERIPHERALS = 1;
    /**
     * Uids past the fourth resolved paired peripheral are ignored by the base constructor.
     */
    private static final int MAX_PERIPHERALS = 4;

    public MultiSwitchUiElement(List<String> param, long id) {
        super(UiElementType.MULTI_SWITCH, param, id, MIN_PERIPHERALS, MAX_PERIPHERALS);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new MultiSwitchPeripheralUi(context, this, getInvolvedPeripherals());
    }

    @Override
    protected MultiPeripheralUiElement newInstance(List<String> param, long id) {
        return new MultiSwitchUiElement(param, id);
    }

}
