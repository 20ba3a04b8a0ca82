/*
 * Keeps one shared registry that maps each feature type to the constructor that builds it. A
 * static block fills the registry when the class loads. construct looks up the requested type,
 * falls back to a default constructor, and builds the feature for the given peripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.Map;

class FeatureFactory {

    private static final FeatureFactory INSTANCE = new FeatureFactory();

    private final Map<FeatureType, IFeatureConstructor> mMap = new HashMap<>();

    private IFeatureConstructor mDefault;

    public static FeatureFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a constructor.
     * @return this for chaining
     */
    public FeatureFactory register( IFeatureConstructor constructor) {
        // The key comes from the constructor's own getType, so registering a second constructor
        // for the same type replaces the first.
        mMap.put(constructor.getType(), constructor);
        return this;
    }

    /**
     * Sets the default constructor if registered one does not match
     */
    public void setDefault( IFeatureConstructor constructor) {
        mDefault = constructor;
    }

    /**
     * constructs a new Feature of given type for the given peripheral
     */
    public IFeatureInternal construct( FeatureType type, IPeripheralInternal parent) {
        // Guava's firstNonNull throws NullPointerException when both are null, so an unregistered
        // type with no default set fails here; the second construct argument is always null.
        return Objects.firstNonNull(mMap.get(type), mDefault).construct(parent, null);
    }

    static {
        // Static initializers run in textual order, so INSTANCE is already assigned when this
        // block calls getInstance; this block sets no default.
        getInstance()
                .register(Constructors.getFeatureBattery())
                .register(Constructors.getFeatureTemperature())
                .register(Constructors.getFeatureHumidity())
                .register(Constructors.getFeatureButton())
                .register(Constructors.getFeatureSwitch())
                .register(Constructors.getFeatureSiren())
                .register(Constructors.getFeaturePicture())
                .register(Constructors.getFeatureVideo())
                .register(Constructors.getFeatureMotion())
                .register(Constructors.getFeaturePresence())
                .register(Constructors.getFeaturePower())
                .register(Constructors.getFeatureMagneticSwitch())
                .register(Constructors.getFeatureSignalStrength())
                .register(Constructors.getFeatureHwAction())
                .register(Constructors.getFeatureFwUpdate())
                .register(Constructors.getFeatureBatteryV2())
                .register(Constructors.getFeatureRf433Replay())
                .register(Constructors.getFeatureRfy())
                .register(Constructors.getFeatureAudioThreshold())
                .register(Constructors.getFeatureAudioPlayer())
                .register(Constructors.getFeatureHwStatus())
                .register(Constructors.getFeatureDimmer())
                .register(Constructors.getFeatureRgbColor())
                .register(Constructors.getFeatureLiveView())
                .register(Constructors.getFeatureFoscam());
    }
}
