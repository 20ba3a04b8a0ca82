/*
 * Factory for one feature type: getType names the type it builds, and construct creates it for the
 * given peripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;

interface IFeatureConstructor {

    FeatureType getType();

    IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type);

}
