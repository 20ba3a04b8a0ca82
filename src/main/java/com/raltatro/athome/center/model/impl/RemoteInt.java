package com.raltatro.athome.center.model.impl;

/**
 * Representation of a single Remote value. It handles the state of the value
 * with regards to initialization and requested state.
 * @note currently this is not intended to be synchronized, that is, all calls
 * must come from the same thread. If that happens to change in the future,
 * internal synchronization, or synchronization by the owner must be provided.
 */
public class RemoteInt extends RemoteValueBase
{
    /**
     * A real remote value of -9999 cannot be told apart from the unset marker; use isInitialized()
     * instead.
     */
    public static final int UNINITIALIZED = -9999;
    private int mValue = UNINITIALIZED;

    public RemoteInt(boolean required) {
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
    public int getValue() {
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
    public boolean update(int value) {
        // Runs even when the value is unchanged: update(5) twice returns true and then false, yet
        // both mark the value as initialized.
        setUpdated();
        if (mValue != value) {
            mValue = value;
            return true;
        }
        return false;
    }
}
