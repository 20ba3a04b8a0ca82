/*
 * Maps peripheral type identifiers to constructors that build the matching peripheral
 * implementation, with a generic constructor as the fallback. The single instance is filled in a
 * static block when the class is first used, and construct looks up the identifier in that map.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.utils.Logger;

import java.util.HashMap;
import java.util.Map;

class PeripheralFactory {
    /**
     * Declared before the static block, so the instance already exists when the block calls
     * getInstance.
     */
    private static final PeripheralFactory INSTANCE = new PeripheralFactory();
    private static final Logger LOG = Logger.getInstance("PeripheralFactory");

    public static PeripheralFactory getInstance() {
        return INSTANCE;
    }

    private final Map<String, IPeripheralConstructor> mMap = new HashMap<String, IPeripheralConstructor>();
    /**
     * Used when an identifier is null or unregistered.
     */
    private IPeripheralConstructor mDefault;

    static {
        // Runs once at class initialization; each register returns the factory, so the calls chain
        // and end by setting the generic constructor as the default.
        getInstance()
            .register(PeripheralType.WEATHER_TAG,           Constructors.getPeripheralWeatherTag())
            .register(PeripheralType.SWITCH_TAG,            Constructors.getPeripheralSwitch())
            .register(PeripheralType.CAMERA_BALL,           Constructors.getPeripheralCamBall())
            .register(PeripheralType.LOCAL_CAMERA,          Constructors.getPeripheralLocalCamera())
            .register(PeripheralType.MOTION_TAG,            Constructors.getPeripheralMotionTag())
            .register(PeripheralType.PRESENCE_BALL,         Constructors.getPeripheralPirBall())
            .register(PeripheralType.SIREN_TAG,             Constructors.getPeripheralSirenTag())
            .register(PeripheralType.LOCAL_WEATHER,         Constructors.getPeripheralLocalWeather())
            .register(PeripheralType.RF433_PLUG,            Constructors.getPeripheralRf433Plug())
            .register(PeripheralType.RF433_SHUTTER,         Constructors.getPeripheralRf433Shutter())
            .register(PeripheralType.RF433_PIR,             Constructors.getPeripheralRf433Pir())
            .register(PeripheralType.RF433_REMOTE_CONTROL,  Constructors.getPeripheralRf433Remote())
            .register(PeripheralType.RF433_WEATHER,         Constructors.getPeripheralRf433Weather())
            .register(PeripheralType.RFY_PLUG,              Constructors.getPeripheralRfyPlug())
            .register(PeripheralType.RFY_SHUTTER,           Constructors.getPeripheralRfyShutter())
            .register(PeripheralType.LOCAL_AUDIO_PLAYER,    Constructors.getPeripheralLocalAudioPlayer())
            .register(PeripheralType.BULB, Constructors.getPeripheralBulb())
            .register(PeripheralType.COLOR_BULB, Constructors.getPeripheralColorBulb())
            .register(PeripheralType.FOSCAM_CAM, Constructors.getPeripheralFoscam())
            .setDefault(Constructors.getPeripheralGeneric());
    }

    /**
     * Keyed by the type's identifier string, so registering the same type again replaces the
     * earlier constructor.
     */
    public PeripheralFactory register(PeripheralType peripheralType, IPeripheralConstructor constructor) {
        mMap.put(peripheralType.getIdentifier(), constructor);
        return this;
    }

    public PeripheralFactory setDefault(IPeripheralConstructor constructor) {
        mDefault = constructor;
        return this;
    }

    /**
     * A null or unknown identifier falls back to the default, so an unregistered identifier builds
     * a generic peripheral. Null is returned only when no default is set, after logging the
     * identifier.
     */
    public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, String peripheralTypeIdentifier, Home home) {
        IPeripheralConstructor constructor = null;
        if(peripheralTypeIdentifier != null) {
            constructor = mMap.get(peripheralTypeIdentifier);
        }
        if(constructor == null && mDefault != null) {
            constructor = mDefault;
        }
        if(constructor != null) {
            return constructor.construct(params, home);
        } else {
            LOG.e("no implementation for peripheral type:" + peripheralTypeIdentifier);
            return null;
        }
    }

}
