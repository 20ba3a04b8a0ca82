/*
 * Keeps a registry of suppliers that build UI elements, and builds one on request. A static block
 * fills the registry at class load with one anonymous UiElementFeatureBasedSupplier per type. Each
 * supplier carries the minimum and maximum peripheral counts and the feature it needs. create
 * rejects parameter lists mentioning AUDIOPLAYER, then looks up the supplier by the type's string
 * key and calls it. An unmatched type, or a supplier that declines, yields null.
 * getRegisteredElements exposes the suppliers in registration order.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.impl.CameraUiElement;
import com.raltatro.athome.center.model.impl.ColorBulbUiElement;
import com.raltatro.athome.center.model.impl.DoorUiElement;
import com.raltatro.athome.center.model.impl.MotionUiElement;
import com.raltatro.athome.center.model.impl.MultiDoorUiElement;
import com.raltatro.athome.center.model.impl.MultiPresenceUiElement;
import com.raltatro.athome.center.model.impl.MultiSwitchUiElement;
import com.raltatro.athome.center.model.impl.MultiWeatherUiElement;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.PowerUiElement;
import com.raltatro.athome.center.model.impl.PresenceUiElement;
import com.raltatro.athome.center.model.impl.RF433PlugUiElement;
import com.raltatro.athome.center.model.impl.RF433ShutterUiElement;
import com.raltatro.athome.center.model.impl.RfyPlugUiElement;
import com.raltatro.athome.center.model.impl.RfyShutterUiElement;
import com.raltatro.athome.center.model.impl.RuleOnOffUiElement;
import com.raltatro.athome.center.model.impl.RuleSingleTapUiElement;
import com.raltatro.athome.center.model.impl.RuleSwitchUiElement;
import com.raltatro.athome.center.model.impl.SirenUiElement;
import com.raltatro.athome.center.model.impl.SwitchUiElement;
import com.raltatro.athome.center.model.impl.WeatherUiElement;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UiElementFactory {
    /**
     * Keyed by UiElementType.type(). A LinkedHashMap keeps insertion order, so the static block's
     * order is the order getRegisteredElements returns.
     */
    private final static Map<String, UiElementTypeSupplier> sRegistry = Maps.newLinkedHashMap();

    static {
        // DEFAULT needs no peripheral count and no feature, so its isAvailable is always true; the
        // real check happens in create.
        register(new UiElementFeatureBasedSupplier(UiElementType.DEFAULT, 0,0, null) {
            @Override
            public UiElement create(List<String> param, long id) {
                // The first parameter is the peripheral uid. An empty list throws
                // IndexOutOfBoundsException here instead of returning null.
                final String uid = param.get(0);
                IPeripheral p = PeripheralManager.getInstance().getPeripheralByUid(uid);
                // Returns null for an unknown uid or an unpaired peripheral. Otherwise the
                // peripheral builds its own default element with the caller's id.
                return p == null || !p.isPaired() ? null : p.createDefaultUiElement(id);
            }
        });
        // Single-peripheral types use min = max = 1 and become available once at least one online
        // peripheral has the named feature.
        register(new UiElementFeatureBasedSupplier(UiElementType.CAMERA, 1,1, FeatureType.VIDEO) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new CameraUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier( UiElementType.DOOR, 1,1, FeatureType.MAGNETICSWITCH) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new DoorUiElement(param, id);
            }
        });
        // Multi types accept 2 to 4 peripherals. With only one online MAGNETICSWITCH peripheral
        // this supplier reports unavailable, while DOOR above stays available.
        register(new UiElementFeatureBasedSupplier( UiElementType.MULTI_DOOR, 2,4, FeatureType.MAGNETICSWITCH) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new MultiDoorUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.MOTION, 1,1, FeatureType.MOTION) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new MotionUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.PRESENCE, 1,1, FeatureType.PRESENCE) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new PresenceUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.MULTI_PRESENCE, 2,4, FeatureType.PRESENCE) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new MultiPresenceUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.SIREN, 1,1, FeatureType.SIREN) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new SirenUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.SWITCH, 1,1, FeatureType.SWITCH) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new SwitchUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.MULTI_SWITCH, 2,4, FeatureType.SWITCH) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new MultiSwitchUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.POWER, 1,1, FeatureType.POWER) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new PowerUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.WEATHER, 1,1, FeatureType.TEMPERATURE) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new WeatherUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.MULTI_WEATHER, 2,4, FeatureType.TEMPERATURE) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new MultiWeatherUiElement(param, id);
            }
        });
        // Rule-based types use 0,0 and no feature, so they are offered even when no peripheral is
        // online.
        register(new UiElementFeatureBasedSupplier( UiElementType.RULE_ACTION_TAP, 0,0, null) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RuleSingleTapUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.RULE_ACTION_SWITCH, 0,0, null) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RuleOnOffUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.RULE_SWITCH, 0,0, null) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RuleSwitchUiElement(param, id);
            }
        });
        // RF433_PLUG and RF433_SHUTTER both require RF433REPLAY, so one such peripheral makes both
        // available.
        register(new UiElementFeatureBasedSupplier(UiElementType.RF433_PLUG, 1,1, FeatureType.RF433REPLAY) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RF433PlugUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.RF433_SHUTTER, 1,1, FeatureType.RF433REPLAY) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RF433ShutterUiElement(param, id);
            }
        });
        // RFY follows the same pattern: the plug and shutter types share one feature and therefore
        // one availability result.
        register(new UiElementFeatureBasedSupplier(UiElementType.RFY_PLUG, 1,1, FeatureType.RFY) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RfyPlugUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.RFY_SHUTTER, 1,1, FeatureType.RFY) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new RfyShutterUiElement(param, id);
            }
        });
        register(new UiElementFeatureBasedSupplier(UiElementType.COLOR_BULB, 1,1, FeatureType.RGBCOLOR) {
            @Override
            public UiElement create(List<String> param, long id) {
                return new ColorBulbUiElement(param, id);
            }
        });
    }

    /**
     * Stores the supplier under its type's string key. Registering a second supplier for the same
     * key replaces the first but keeps the first one's place in iteration order.
     */
    public static void register(UiElementTypeSupplier creator) {
        sRegistry.put(creator.getType().type(), creator);
    }

    public static Collection<UiElementTypeSupplier> getRegisteredElements() {
        // Returns a live view backed by the registry, so later register calls show up in it and
        // removals through it change the registry.
        return sRegistry.values();
    }

    /**
     * Creates an UI element for the provided parameters.
     */
    public static UiElement create(String type, List<String> params, long id) {
        // Stays null when the params are rejected, when the type has no supplier, or when the
        // supplier itself returns null.
        UiElement  element = null;

        // filter out params of the AUDIOPLAYER type
        if (!isParamsNoUi(params)) {
            // The raw string must match a registered UiElementType.type() value exactly.
            UiElementTypeSupplier uiElementCreator = sRegistry.get(type);
            if (uiElementCreator != null) {
                // Suppliers receive the params unchanged. For example, DEFAULT with params [uid]
                // and id 7 returns that peripheral's default element with id 7, or null.
                element = uiElementCreator.create(params, id);
            }
        }

        return element;
    }

    /**
     * Tells whether any of the params contains "AUDIOPLAYER".
     */
    private static boolean isParamsNoUi(List<String> params) {
        // params must not be null. An empty list has nothing to match and passes.
        for (String s : params) {
            // Uses a substring test rather than equality, so any parameter that merely includes
            // AUDIOPLAYER rejects the whole list.
            if (s.contains("AUDIOPLAYER")) {
                return true;
            }
        }
        return false;
    }
}
