package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.ITimed;

/**
 * Representation of a single Remote value. It handles the state of the value
 * with regards to initialization and requested state.
 * @note currently this is not intended to be synchronized, that is, all calls
 * must come from the same thread. If that happens to change in the future,
 * internal synchronization, or synchronization by the owner must be provided.
 */
public class RemoteTimedValue<TimedType extends ITimed> extends RemoteValue<TimedType>
{
    public RemoteTimedValue(boolean required, TimedType initialValue) {
        super(required, initialValue);
    }

    /**
     * @return Time of the internal value, or -1 if there is no value.
     */
    public long getTimeInMs() {
        // -1 is returned only for a null value; any non-null value reports its own time, even
        // before initialization.
        final ITimed timed = getValue();
        return (timed != null) ? timed.getTimeInMs() : -1;
    }

    /**
     * Check whether the time of the internal value is before the given time.
     * If nothing was initialized, the value is considered older than
     * the given time, except if the given time is negative.
     * @param timeInMs time in milliseconds.
     * @return true if data is older than timeInMs, has no value or is not initialized
     */
    public boolean isOlderThan(long timeInMs) {
        ITimed timed = getValue();
        // Example: before any update, isOlderThan(0) is true, while isOlderThan(-1) falls through
        // to the value's own time; a null value always counts as older.
        return (timeInMs >= 0 && !isInitialized()) || 
               timed == null || timed.getTimeInMs() < timeInMs;
    }
}
