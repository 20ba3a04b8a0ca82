/*
 * Declares a siren feature with a timestamped on/off state, a request to change that state, and an
 * action provider. It also defines the siren modes and their translation to the app protocol's
 * siren modes.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol;

public interface ISirenFeature extends IFeature {


    /**
     * Siren sound modes. The trailing number comments match each constant's ordinal, so inserting
     * or reordering constants would make every later comment wrong.
     */
    public enum SirenMode {
        CADENCED,                      // 0
        CONTINUOUS,                    // 1
        SHORT_PULSE,                   // 2
        MEDIUM_PULSE,                  // 3
        LONG_PULSE,                    // 4
        SHORT_PULSE_SEQUENCE,          // 5
        MEDIUM_PULSE_SEQUENCE,         // 6
        LONG_PULSE_SEQUENCE,           // 7
        SHORT_PULSE_VOB,               // 8
        SHORT_PULSE_SEQUENCE_VOB,      // 9
        MEDIUM_PULSE_VOB,              // 10
        MEDIUM_PULSE_SEQUENCE_VOB,     // 11
        LONG_PULSE_VOB,                // 12
        LONG_PULSE_SEQUENCE_VOB,       // 13
        MELODY,                        // 14

        /**
         * Its ordinal, 15, equals the number of constants declared before it.
         */
        NB_MODE;                       // 15

        /**
         * Two-way table between these modes and the protocol enum. CADENCED is set as the default
         * pair on both sides, and every constant, NB_MODE included, is paired with the protocol
         * constant of the same name.
         */
        public static EnumMapping<SirenMode, AppProtocol.PbSiren.PbSirenMode> MAPPING = 
                EnumMapping.buildNew(SirenMode.class, AppProtocol.PbSiren.PbSirenMode.class)
                    .setDefaults(CADENCED, AppProtocol.PbSiren.PbSirenMode.CADENCED)
                    .addMapping(CADENCED,                  AppProtocol.PbSiren.PbSirenMode.CADENCED)
                    .addMapping(CONTINUOUS,                AppProtocol.PbSiren.PbSirenMode.CONTINUOUS)
                    .addMapping(SHORT_PULSE,               AppProtocol.PbSiren.PbSirenMode.SHORT_PULSE)
                    .addMapping(MEDIUM_PULSE,              AppProtocol.PbSiren.PbSirenMode.MEDIUM_PULSE)
                    .addMapping(LONG_PULSE,                AppProtocol.PbSiren.PbSirenMode.LONG_PULSE)
                    .addMapping(SHORT_PULSE_SEQUENCE,      AppProtocol.PbSiren.PbSirenMode.SHORT_PULSE_SEQUENCE)
                    .addMapping(MEDIUM_PULSE_SEQUENCE,     AppProtocol.PbSiren.PbSirenMode.MEDIUM_PULSE_SEQUENCE)
                    .addMapping(LONG_PULSE_SEQUENCE,       AppProtocol.PbSiren.PbSirenMode.LONG_PULSE_SEQUENCE)
                    .addMapping(SHORT_PULSE_VOB,           AppProtocol.PbSiren.PbSirenMode.SHORT_PULSE_VOB)
                    .addMapping(SHORT_PULSE_SEQUENCE_VOB,  AppProtocol.PbSiren.PbSirenMode.SHORT_PULSE_SEQUENCE_VOB)
                    .addMapping(MEDIUM_PULSE_VOB,          AppProtocol.PbSiren.PbSirenMode.MEDIUM_PULSE_VOB)
                    .addMapping(MEDIUM_PULSE_SEQUENCE_VOB, AppProtocol.PbSiren.PbSirenMode.MEDIUM_PULSE_SEQUENCE_VOB)
                    .addMapping(LONG_PULSE_VOB,            AppProtocol.PbSiren.PbSirenMode.LONG_PULSE_VOB)
                    .addMapping(LONG_PULSE_SEQUENCE_VOB,   AppProtocol.PbSiren.PbSirenMode.LONG_PULSE_SEQUENCE_VOB)
                    .addMapping(MELODY,                    AppProtocol.PbSiren.PbSirenMode.MELODY)
                    .addMapping(NB_MODE,                   AppProtocol.PbSiren.PbSirenMode.NB_MODE)
                    .build();

    }


    /**
     * Last known on/off state, together with the time it was recorded.
     */
    TimedBool getState();
    /**
     * Asks for the siren to be turned on (true) or off (false).
     */
    void requestState(boolean on);
    
    public IActionProviderSiren getActionProvider();
}
