/*
 * Supplies one shared factory object per peripheral kind and per feature kind, each reached
 * through a static getter; the class cannot be instantiated. A peripheral factory builds a
 * peripheral from construction parameters and a Home, then for some kinds attaches features with
 * addFeatureInternal before returning it, so the caller gets a peripheral that already carries
 * them. A feature factory reports the FeatureType it builds through getType and creates a feature
 * bound to the peripheral it is given. The factories keep no fields, so sharing one instance
 * across callers leaves no state between calls.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.protocol.Home;

/**
 * Static holder only: every getter returns the same field on each call, while each construct call
 * allocates new objects.
 */
public class Constructors {

    /**
     * Builds the motion tag and adds no features here, unlike the siren, camera, RF433 plug or
     * shutter, Rfy, audio, bulb and Foscam factories below.
     */
    private static final IPeripheralConstructor PERIPHERAL_MOTION_TAG = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            // params and home are passed straight through; this code does no null check, so null
            // handling is left to the peripheral constructor.
            IPeripheralInternal peripheral = new AccelerometerMotionTagPeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * Like the motion tag, the PIR ball gets no features at construction time.
     */
    private static final IPeripheralConstructor PERIPHERAL_PIR_BALL = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new PirMotionBallPeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * The peripheral must exist before its feature can be created, because the feature takes the
     * peripheral as its constructor argument.
     */
    private static final IPeripheralConstructor PERIPHERAL_SIREN = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new SirenPeripheral(params, home);

            // The feature is handed the same peripheral it is added to, so the feature and its
            // owner refer to each other from here on.
            peripheral.addFeatureInternal(new SirenFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * Attaches two features, picture then video, each built around the new peripheral before it is
     * returned.
     */
    private static final IPeripheralConstructor PERIPHERAL_CAM_BALL = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new CameraBallPeripheral(params, home);

            peripheral.addFeatureInternal(new PictureFeature(peripheral));
            peripheral.addFeatureInternal(new VideoFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * Returns the local camera with no features attached here, in contrast to the camera ball
     * factory above, which adds picture and video.
     */
    private static final IPeripheralConstructor PERIPHERAL_LOCAL_CAMERA = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            return new LocalCameraPeripheral(params, home);
        }
    };
    
    /**
     * Builds a weather tag without attaching temperature or humidity features here; those exist
     * only as separate feature factories further down.
     */
    private static final IPeripheralConstructor PERIPHERAL_WEATHER_TAG = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new WeatherTagPeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * getPeripheralSwitch hands out this factory, and what it builds is a
     * RemoteControlPlugPeripheral with no features added here.
     */
    private static final IPeripheralConstructor PERIPHERAL_SWITCH = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RemoteControlPlugPeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * Generic peripheral, returned bare; no feature is attached at construction.
     */
    private static final IPeripheralConstructor PERIPHERAL_GENERIC = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            return new GenericPeripheral(params, home);
        }
    };

    /**
     * Local weather peripheral, returned bare, like the weather tag above.
     */
    private static final IPeripheralConstructor PERIPHERAL_LOCAL_WEATHER = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            return new LocalWeatherPeripheral(params, home);
        }
    };

    /**
     * RF433 plug and RF433 shutter are the only RF433 kinds that get an Rf433ReplayFeature here;
     * the PIR, remote and weather kinds get none.
     */
    private static final IPeripheralConstructor PERIPHERAL_RF433_PLUG = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RF433PlugPeripheral(params, home);

            // Each call creates its own replay feature, so two plugs built from this shared
            // factory never share a feature object.
            peripheral.addFeatureInternal(new Rf433ReplayFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * Same pattern as the RF433 plug: build the shutter, then attach a new replay feature bound to
     * it.
     */
    private static final IPeripheralConstructor PERIPHERAL_RF433_SHUTTER = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RF433ShutterPeripheral(params, home);

            peripheral.addFeatureInternal(new Rf433ReplayFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * RF433 presence peripheral, returned with no feature attached here.
     */
    private static final IPeripheralConstructor PERIPHERAL_RF433_PIR = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RF433PresencePeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * RF433 remote, returned with no feature attached here.
     */
    private static final IPeripheralConstructor PERIPHERAL_RF433_REMOTE = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RF433RemotePeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * RF433 weather peripheral, returned with no feature attached here.
     */
    private static final IPeripheralConstructor PERIPHERAL_RF433_WEATHER = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RF433WeatherPeripheral(params, home);

            return peripheral;
        }
    };

    /**
     * Rfy plug and Rfy shutter both get an RfyFeature at construction, mirroring the RF433 plug
     * and shutter pair.
     */
    private static final IPeripheralConstructor PERIPHERAL_RFY_PLUG = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RfyPlugPeripheral(params, home);

            peripheral.addFeatureInternal(new RfyFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * Rfy shutter factory: build the peripheral first, then bind a new RfyFeature to it.
     */
    private static final IPeripheralConstructor PERIPHERAL_RFY_SHUTTER = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            IPeripheralInternal peripheral = new RfyShutterPeripheral(params, home);

            peripheral.addFeatureInternal(new RfyFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * The local variable has the concrete type, not the interface; the method still returns it as
     * IPeripheralInternal, which it must implement for this to compile.
     */
    private static final IPeripheralConstructor PERIPHERAL_LOCAL_AUDIO_PLAYER = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            LocalAudioPlayerPeripheral peripheral = new LocalAudioPlayerPeripheral(params, home);

            // The same AudioPlayerFeature class is also available through the audio player feature
            // factory below.
            peripheral.addFeatureInternal(new AudioPlayerFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * A plain bulb gets a DimmerFeature, built around the new peripheral.
     */
    private static final IPeripheralConstructor PERIPHERAL_BULB = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            BulbPeripheral peripheral = new BulbPeripheral(params, home);

            peripheral.addFeatureInternal(new DimmerFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * The color bulb gets only an RgbColorFeature here; no DimmerFeature is attached by this
     * factory.
     */
    private static final IPeripheralConstructor PERIPHERAL_COLOR_BULB = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            ColorBulbPeripheral peripheral = new ColorBulbPeripheral(params, home);

            peripheral.addFeatureInternal(new RgbColorFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * Foscam is the factory that attaches the most features, four in all: picture and video like
     * the camera ball, plus live view and a Foscam-specific feature.
     */
    private static final IPeripheralConstructor PERIPHERAL_FOSCAM = new IPeripheralConstructor() {
        @Override
        public IPeripheralInternal construct(IPeripheralInternal.ConstructionParameters params, Home home) {

            FoscamPeripheral peripheral = new FoscamPeripheral(params, home);

            // Each feature is created with the same peripheral instance and added in turn before
            // the peripheral is returned.
            peripheral.addFeatureInternal(new PictureFeature(peripheral));
            peripheral.addFeatureInternal(new VideoFeature(peripheral));
            peripheral.addFeatureInternal(new LiveViewFeature(peripheral));
            peripheral.addFeatureInternal(new FoscamFeature(peripheral));

            return peripheral;
        }
    };

    /**
     * Peripheral getters return the shared factory; calling construct on it twice yields two
     * distinct peripherals, each with its own newly created feature objects.
     */
    public static IPeripheralConstructor getPeripheralMotionTag() {
        return PERIPHERAL_MOTION_TAG;
    }

    public static IPeripheralConstructor getPeripheralCamBall() {
        return PERIPHERAL_CAM_BALL;
    }

    public static IPeripheralConstructor getPeripheralLocalCamera() {
        return PERIPHERAL_LOCAL_CAMERA;
    }

    public static IPeripheralConstructor getPeripheralPirBall() {
        return PERIPHERAL_PIR_BALL;
    }

    /**
     * The getter name carries a Tag suffix, but it returns the siren factory, which builds a
     * SirenPeripheral.
     */
    public static IPeripheralConstructor getPeripheralSirenTag() {
        return PERIPHERAL_SIREN;
    }

    public static IPeripheralConstructor getPeripheralWeatherTag() {
        return PERIPHERAL_WEATHER_TAG;
    }

    /**
     * Returns the factory that builds a RemoteControlPlugPeripheral.
     */
    public static IPeripheralConstructor getPeripheralSwitch() {
        return PERIPHERAL_SWITCH;
    }

    /**
     * Returns the factory for a bare GenericPeripheral.
     */
    public static IPeripheralConstructor getPeripheralGeneric() {
        return PERIPHERAL_GENERIC;
    }

    public static IPeripheralConstructor getPeripheralLocalWeather() {
        return PERIPHERAL_LOCAL_WEATHER;
    }

    public static IPeripheralConstructor getPeripheralRf433Plug() {
        return PERIPHERAL_RF433_PLUG;
    }

    public static IPeripheralConstructor getPeripheralRf433Shutter() {
        return PERIPHERAL_RF433_SHUTTER;
    }

    public static IPeripheralConstructor getPeripheralRf433Pir() {
        return PERIPHERAL_RF433_PIR;
    }

    public static IPeripheralConstructor getPeripheralRf433Remote() {
        return PERIPHERAL_RF433_REMOTE;
    }

    public static IPeripheralConstructor getPeripheralRf433Weather() {
        return PERIPHERAL_RF433_WEATHER;
    }

    public static IPeripheralConstructor getPeripheralRfyPlug() {
        return PERIPHERAL_RFY_PLUG;
    }

    public static IPeripheralConstructor getPeripheralRfyShutter() {
        return PERIPHERAL_RFY_SHUTTER;
    }

    public static IPeripheralConstructor getPeripheralLocalAudioPlayer() {
        return PERIPHERAL_LOCAL_AUDIO_PLAYER;
    }

    public static IPeripheralConstructor getPeripheralBulb() {
        return PERIPHERAL_BULB;
    }

    public static IPeripheralConstructor getPeripheralColorBulb() {
        return PERIPHERAL_COLOR_BULB;
    }

    /**
     * Returns the factory that attaches picture, video, live view and Foscam features.
     */
    public static IPeripheralConstructor getPeripheralFoscam() {
        return PERIPHERAL_FOSCAM;
    }

    /**
     * Feature factories pair a fixed FeatureType from getType with construct, so code holding only
     * the factory can learn which kind it builds.
     */
    private static IFeatureConstructor FEATURE_BATTERY = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.BATTERY;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            // The type argument is not read: passing any FeatureType still yields a BatteryFeature
            // bound to the given peripheral.
            return new BatteryFeature(peripheral);
        }
    };

    private static final IFeatureConstructor FEATURE_TEMPERATURE = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.TEMPERATURE;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            // As in every feature factory here, only the peripheral is used; the feature is
            // created fresh on each call.
            return new TemperatureFeature(peripheral);
        }
    };

    private static final IFeatureConstructor FEATURE_HUMIDITY = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.HUMIDITY;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new HumidityFeature(peripheral);
        }
    };

    /**
     * Power feature factory; no peripheral factory in this class attaches a PowerFeature at
     * construction.
     */
    private static final IFeatureConstructor FEATURE_POWER = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.POWER;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new PowerFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_BUTTON = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.BUTTON;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new ButtonFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_SWITCH = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.SWITCH;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new SwitchFeature(peripheral);
        }
    };

    /**
     * Builds the same PictureFeature class that the camera ball and Foscam factories attach
     * directly, so a picture feature can come from either path.
     */
    private static IFeatureConstructor FEATURE_PICTURE = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.PICTURE;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new PictureFeature(peripheral);
        }
    };

    /**
     * Builds the same VideoFeature class that the camera ball and Foscam factories attach at
     * construction.
     */
    private static IFeatureConstructor FEATURE_VIDEO = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.VIDEO;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new VideoFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_MOTION = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.MOTION;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new MotionFeature(peripheral);
        }
    };

    /**
     * Presence feature factory; the RF433 presence peripheral above gets no feature at
     * construction, so any it carries would come through a factory like this one.
     */
    private static IFeatureConstructor FEATURE_PRESENCE = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.PRESENCE;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new PresenceFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_MAGNETICSWITCH = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.MAGNETICSWITCH;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new MagneticSwitchFeature(peripheral);
        }
    };

    /**
     * Builds the same SirenFeature class that the siren peripheral factory already attaches.
     */
    private static IFeatureConstructor FEATURE_SIREN = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.SIREN;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new SirenFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_SIGNAL_STRENGTH = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.SIGNAL_STRENGTH;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new SignalStrengthFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_HWACTION = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.HWACTION;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new HwActionFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_FWUPDATE = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.FWUPDATE;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new FwUpdateFeature(peripheral);
        }
    };

    /**
     * BATTERYV2 is a separate FeatureType with its own BatteryV2Feature class, distinct from the
     * BATTERY factory above.
     */
    private static IFeatureConstructor FEATURE_BATTERYV2 = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.BATTERYV2;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new BatteryV2Feature(peripheral);
        }
    };

    /**
     * Builds the replay feature that the RF433 plug and shutter factories attach at construction.
     */
    private static IFeatureConstructor FEATURE_RF433REPLAY = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.RF433REPLAY;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new Rf433ReplayFeature(peripheral);
        }
    };

    /**
     * Builds the RfyFeature that the Rfy plug and shutter factories attach at construction.
     */
    private static IFeatureConstructor FEATURE_RFY = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.RFY;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new RfyFeature(peripheral);
        }
    };

    /**
     * The getter is named AudioThreshold while the enum constant is AUDIOTHRESHOLD; the factory
     * builds an AudioThresholdFeature.
     */
    private static final IFeatureConstructor FEATURE_AUDIO_THRESHOLD = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.AUDIOTHRESHOLD;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new AudioThresholdFeature(peripheral);
        }
    };

    /**
     * Builds the AudioPlayerFeature that the local audio player factory attaches at construction.
     */
    private static final IFeatureConstructor FEATURE_AUDIO_PLAYER = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.AUDIOPLAYER;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new AudioPlayerFeature(peripheral);
        }
    };

    private static IFeatureConstructor FEATURE_HWSTATUS = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.HWSTATUS;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new HwStatusFeature(peripheral);
        }
    };

    /**
     * Builds the DimmerFeature that the plain bulb factory attaches.
     */
    private static IFeatureConstructor FEATURE_DIMMER = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.DIMMER;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new DimmerFeature(peripheral);
        }
    };

    /**
     * Builds the RgbColorFeature that the color bulb factory attaches.
     */
    private static IFeatureConstructor FEATURE_RGBCOLOR = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.RGBCOLOR;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new RgbColorFeature(peripheral);
        }
    };

    /**
     * Builds the LiveViewFeature that the Foscam factory attaches.
     */
    private static IFeatureConstructor FEATURE_LIVEVIEW = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.LIVEVIEW;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new LiveViewFeature(peripheral);
        }
    };

    /**
     * Builds the FoscamFeature that the Foscam factory attaches.
     */
    private static IFeatureConstructor FEATURE_FOSCAM = new IFeatureConstructor() {
        @Override
        public FeatureType getType() {
            return FeatureType.FOSCAM;
        }

        @Override
        public IFeatureInternal construct(IPeripheralInternal peripheral, FeatureType type) {

            return new FoscamFeature(peripheral);
        }
    };

    /**
     * Feature getters follow the peripheral getters' pattern: each returns its shared factory
     * object, and each construct call makes a new feature.
     */
    public static IFeatureConstructor getFeatureBattery() {
        return FEATURE_BATTERY;
    }

    public static IFeatureConstructor getFeatureTemperature() {
        return FEATURE_TEMPERATURE;
    }

    public static IFeatureConstructor getFeatureHumidity() {
        return FEATURE_HUMIDITY;
    }

    public static IFeatureConstructor getFeaturePower() {
        return FEATURE_POWER;
    }

    public static IFeatureConstructor getFeatureButton() {
        return FEATURE_BUTTON;
    }

    public static IFeatureConstructor getFeatureSwitch() {
        return FEATURE_SWITCH;
    }

    public static IFeatureConstructor getFeaturePicture() {
        return FEATURE_PICTURE;
    }

    public static IFeatureConstructor getFeatureVideo() {
        return FEATURE_VIDEO;
    }

    public static IFeatureConstructor getFeatureMotion() {
        return FEATURE_MOTION;
    }

    public static IFeatureConstructor getFeaturePresence() {
        return FEATURE_PRESENCE;
    }

    public static IFeatureConstructor getFeatureMagneticSwitch() {
        return FEATURE_MAGNETICSWITCH;
    }

    public static IFeatureConstructor getFeatureSiren() {
        return FEATURE_SIREN;
    }

    public static IFeatureConstructor getFeatureSignalStrength() {
        return FEATURE_SIGNAL_STRENGTH;
    }

    public static IFeatureConstructor getFeatureHwAction() {
        return FEATURE_HWACTION;
    }

    public static IFeatureConstructor getFeatureFwUpdate() {
        return FEATURE_FWUPDATE;
    }

    /**
     * Returns the BATTERYV2 factory, not the BATTERY one.
     */
    public static IFeatureConstructor getFeatureBatteryV2() {
        return FEATURE_BATTERYV2;
    }

    public static IFeatureConstructor getFeatureRf433Replay() {
        return FEATURE_RF433REPLAY;
    }

    public static IFeatureConstructor getFeatureRfy() {
        return FEATURE_RFY;
    }

    /**
     * Returns the factory whose getType is AUDIOTHRESHOLD.
     */
    public static IFeatureConstructor getFeatureAudioThreshold() {
        return FEATURE_AUDIO_THRESHOLD;
    }

    public static IFeatureConstructor getFeatureAudioPlayer() {
        return FEATURE_AUDIO_PLAYER;
    }

    public static IFeatureConstructor getFeatureHwStatus() {
        return FEATURE_HWSTATUS;
    }

    public static IFeatureConstructor getFeatureDimmer() {
        return FEATURE_DIMMER;
    }

    public static IFeatureConstructor getFeatureRgbColor() {
        return FEATURE_RGBCOLOR;
    }

    public static IFeatureConstructor getFeatureLiveView() {
        return FEATURE_LIVEVIEW;
    }

    public static IFeatureConstructor getFeatureFoscam() {
        return FEATURE_FOSCAM;
    }

    /**
     * A private constructor keeps the class from being instantiated, so all access goes through
     * the static getters.
     */
    private Constructors() {}
}
