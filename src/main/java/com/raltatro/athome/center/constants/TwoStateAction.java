/*
 * Four two-state actions, each paired with its AppProtocol counterpart in one EnumMapping.
 */
package com.raltatro.athome.center.constants;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol;

public enum TwoStateAction {
    ON,
    OFF,
    TOGGLE,
    RESTORE;

    /**
     * All four constants are mapped one to one; no setDefaults call is made, unlike the Weekday
     * mapping.
     */
    public static EnumMapping<TwoStateAction, AppProtocol.PbTwoStateAction> MAPPING = EnumMapping.buildNew(TwoStateAction.class, AppProtocol.PbTwoStateAction.class)
            .addMapping(ON, AppProtocol.PbTwoStateAction.ON)
            .addMapping(OFF, AppProtocol.PbTwoStateAction.OFF)
            .addMapping(RESTORE, AppProtocol.PbTwoStateAction.RESTORE)
            .addMapping(TOGGLE, AppProtocol.PbTwoStateAction.TOGGLE)
            .build();
}
