/*
 * Peripheral shown in the UI with the sunny-weather action icon; everything else is inherited from
 * BaseUiPeripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

public class LocalWeatherPeripheral extends BaseUiPeripheral {

    public LocalWeatherPeripheral(
            IPeripheralInternal.ConstructionParameters parameters,
            Home home) {
        super(parameters, home, R.drawable.ic_action_weather_sunny);
    }

}
