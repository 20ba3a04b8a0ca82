/*
 * Defines a peripheral that behaves exactly like an RF433 emitter peripheral and differs only in
 * the drawable it passes up for display.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

public class RF433WeatherPeripheral extends RF433EmitterPeripheral
{
    public RF433WeatherPeripheral(final IPeripheralInternal.ConstructionParameters constructionParameters, final Home home)
    {
        super(constructionParameters, home, R.drawable.rf433weather);
    }
}
