/*
 * Seven weekdays from Monday to Sunday, each mapped to the matching AppProtocol weekday.
 */
package com.raltatro.athome.center.constants;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol;

public enum Weekday {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    /**
     * MONDAY is registered on both sides through setDefaults before the seven one-to-one pairs;
     * which lookups fall back to that pair is decided inside EnumMapping.
     */
    public final static EnumMapping<Weekday, AppProtocol.PbWeekDay> MAPPING = EnumMapping.buildNew(Weekday.class, AppProtocol.PbWeekDay.class)
            .setDefaults(MONDAY, AppProtocol.PbWeekDay.MONDAY)
            .addMapping(MONDAY, AppProtocol.PbWeekDay.MONDAY)
            .addMapping(TUESDAY, AppProtocol.PbWeekDay.TUESDAY)
            .addMapping(WEDNESDAY, AppProtocol.PbWeekDay.WEDNESDAY)
            .addMapping(THURSDAY, AppProtocol.PbWeekDay.THURSDAY)
            .addMapping(FRIDAY, AppProtocol.PbWeekDay.FRIDAY)
            .addMapping(SATURDAY, AppProtocol.PbWeekDay.SATURDAY)
            .addMapping(SUNDAY, AppProtocol.PbWeekDay.SUNDAY)
            .build();

}
