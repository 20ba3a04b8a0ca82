/*
 * Weather variant of the multi-peripheral element, showing between one and four weather
 * peripherals in a MultiWeatherPeripheralUi.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.MultiWeatherPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

/**
 * A MultiWeatherUiElement is a UI element meant to display the values of multiple weather peripherals of a given home.
 *
 */
public class MultiWeatherUiElement extends MultiPeripheralUiElement {

    /**
     * The element asks to be removed once fewer than this many peripherals remain.
     */
    private static final int MIN_PERIPHERALS = 1;
    /**
     * Uids past the fourth resolved paired peripheral are ignored by the base constructor.
     */
    private static final int MAX_PERIPHERALS = 4;

    public MultiWeatherUiElement(List<String> param, long id) {
        super(UiElementType.MULTI_WEATHER, param, id, MIN_PERIPHERALS, MAX_PERIPHERALS);
    }

    @Override
    public ManagedView createNewManagedView(Context context) {
        return new MultiWeatherPeripheralUi(context, this, getInvolvedPeripherals());
    }

    @Override
    protected MultiPeripheralUiElement newInstance(List<String> param, long id) {
        return new MultiWeatherUiElement(param, id);
    }

}
