/*
 * A WEATHER UI element bound to a single peripheral. When a view is requested, it builds a
 * WeatherPeripheralUi for itself and the peripheral from getPeripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.WeatherPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;

import java.util.List;

public class WeatherUiElement extends SinglePeripheralUiElement {
    public WeatherUiElement(List<String> params, long id) { super(UiElementType.WEATHER, params, id); }
    public ManagedView createNewManagedView(Context ctx) { return new WeatherPeripheralUi(ctx, this, getPeripheral()); }
}
