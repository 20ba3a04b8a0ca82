/*
 * Lists the comparisons a level trigger can use, each with the number of threshold values it reads
 * and its protocol counterpart.
 */
package com.raltatro.athome.center.constants;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralLevelTrigger.PbLevelCondition;

public enum LevelCondition {

    EQUALS(1),
    NOT_EQUALS(1),
    LESS_THAN(1),
    GREATER_THAN(1),
    IN_BETWEEN(2);

    /**
     * IN_BETWEEN reads two bounds; every other condition reads one value.
     */
    private final int mValuesUsed;

    LevelCondition(int valuesUsed) {
        this.mValuesUsed = valuesUsed;
    }

    public int getValuesUsed() { return mValuesUsed; }
    
    /**
     * Pairs each condition with its PbLevelCondition. EQUALS and EQUAL are registered as the
     * defaults.
     */
    public static EnumMapping<LevelCondition, PbLevelCondition> MAPPING = EnumMapping.buildNew(LevelCondition.class, PbLevelCondition.class)
            .setDefaults(EQUALS, PbLevelCondition.EQUAL)
            .addMapping(EQUALS, PbLevelCondition.EQUAL)
            .addMapping(NOT_EQUALS, PbLevelCondition.NOT_EQUAL)
            .addMapping(LESS_THAN, PbLevelCondition.LESSER_THAN)
            .addMapping(GREATER_THAN, PbLevelCondition.GREATER_THAN)
            .addMapping(IN_BETWEEN, PbLevelCondition.BETWEEN)
            .build();    
}
