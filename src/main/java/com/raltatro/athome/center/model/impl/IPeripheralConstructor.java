/*
 * Factory that builds a peripheral from its construction parameters and its home.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.protocol.Home;

interface IPeripheralConstructor {
    IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters constructionParameters, Home home);
}
