/*
 * Base of the RF433 emitter peripherals (presence sensor and remote), taking its list icon from
 * subclasses. It also holds app-side copies of the protocol's RF433 brand and emitter type enums,
 * each with an EnumMapping to and from the protocol values.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Brand;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433EmitterConfig.PbRf433EmitterType;

public class RF433EmitterPeripheral extends BaseUiPeripheral{

    public RF433EmitterPeripheral(IPeripheralInternal.ConstructionParameters parameters,
            Home home, int iconResource) {
        super(parameters, home, iconResource);
    }

    public static enum Rf433Brand {
        BLYSS;
        /**
         * Single-brand mapping: BLYSS maps to BLYSS and is also set as the default pair on both
         * sides.
         */
        public static final EnumMapping<PbRf433Brand, Rf433Brand> MAPPING = 
                EnumMapping.buildNew(PbRf433Brand.class, Rf433Brand.class)
                .setDefaults(PbRf433Brand.BLYSS, Rf433Brand.BLYSS)

                .addMapping(PbRf433Brand.BLYSS, Rf433Brand.BLYSS)
                .build();
    }

    public static enum Rf433EmitterType {
        RF433_EMITTER_REMOTE,
        RF433_EMITTER_PIR,
        RF433_EMITTER_WEATHER;

        /**
         * Each protocol emitter type maps to the app value of the same name, with the REMOTE pair
         * set as the defaults.
         */
        public static final EnumMapping<PbRf433EmitterType, Rf433EmitterType> MAPPING = 
                EnumMapping.buildNew(PbRf433EmitterType.class, Rf433EmitterType.class)
                .setDefaults(PbRf433EmitterType.RF433_EMITTER_REMOTE,Rf433EmitterType.RF433_EMITTER_REMOTE)
                .addMapping(PbRf433EmitterType.RF433_EMITTER_REMOTE, Rf433EmitterType.RF433_EMITTER_REMOTE)
                .addMapping(PbRf433EmitterType.RF433_EMITTER_PIR,    Rf433EmitterType.RF433_EMITTER_PIR)
                .addMapping(PbRf433EmitterType.RF433_EMITTER_WEATHER,Rf433EmitterType.RF433_EMITTER_WEATHER)
                .build();
    }

}
