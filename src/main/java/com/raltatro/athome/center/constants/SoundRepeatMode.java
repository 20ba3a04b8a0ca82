/*
 * Maps a sound repeat setting to a number: -1 means no repeat, 0 means loop, and any other value
 * is the interval in seconds.
 */
package com.raltatro.athome.center.constants;

public enum SoundRepeatMode {
    NO_REPEAT(-1), IN_LOOP(0), EVERY_5_SECONDS(5), EVERY_10_SECONDS(10), EVERY_30_SECONDS(30), EVERY_MINUTE(60);

    private int mRepeat;

    SoundRepeatMode(int repeat) {
        mRepeat = repeat;
    }

    public int getRepeat() {
        return mRepeat;
    }

    /**
     * Reverse lookup from the stored number. Any value not listed, such as 15 or -2, falls back to
     * NO_REPEAT.
     */
    public static SoundRepeatMode getRepateMode(int repeat) {
        switch (repeat) {
            case -1:
                return NO_REPEAT;
            case 0:
                return IN_LOOP;
            case 5:
                return EVERY_5_SECONDS;
            case 10:
                return EVERY_10_SECONDS;
            case 30:
                return EVERY_30_SECONDS;
            case 60:
                return EVERY_MINUTE;
            default:
                return NO_REPEAT;
        }
    }
}
