package com.raltatro.athome.center.model.impl;

/**
 * Representation of a single Remote value. It handles the state of the value
 * with regards to initialization and requested state.
 * @note currently this is not intended to be synchronized, that is, all calls
 * must come from the same thread. If that happens to change in the future,
 * internal synchronization, or synchronization by the owner must be provided.
 */
public class RemoteBool extends RemoteValueBase
{
    /**
     * Because this is false, getValue() cannot tell an unset value from a real false; use
     * isInitialized() to tell them apart.
     */
    public static final boolean UNINITIALIZED = false;
    private boolean mValue = UNINITIALIZED;

    public RemoteBool(boolean required) {
        super(required);
    }

    /**
     * Reset internal value to DEFAULT.
     */
    @Override
    protected void onReset() {
        mValue = UNINITIALIZED;
    }

    /**
     * @return the internal value
     */
    public boolean getValue() {
        return mValue;
    }
    
    /**
     * @return a string representation of the internal value
     */
    @Override
    public String toString() {
        return String.valueOf(mValue);
    }

    /**
     * Provide new value and flag remote value as updated
     * @param value
     * @return true if internal value was updated with new provided value
     */
    public boolean update(boolean value) {
        // Runs before the comparison, so an unchanged value still counts as an answer and clears
        // the requested flag.
        setUpdated();
        if (mValue != value) {
            mValue = value;
            return true;
        }
        return false;
    }
}
