/*
 * A peripheral that adds nothing to its base class except passing the weather accessory-list icon
 * to the base constructor.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class WeatherTagPeripheral extends BaseUiPeripheral {

    public WeatherTagPeripheral(IPeripheralInternal.ConstructionParameters constructionParams, Home home) {
        super(constructionParams, home, R.drawable.accessory_list_weather);
    }

}
