package com.raltatro.athome.center.model.impl;

/**
 * Representation of a single Remote value. It handles the state of the value
 * with regards to initialization and requested state.
 * @note currently this is not intended to be synchronized, that is, all calls
 * must come from the same thread. If that happens to change in the future,
 * internal synchronization, or synchronization by the owner must be provided.
 */
public class RemoteLong extends RemoteValueBase
{
    /**
     * Kept so that onReset() can restore it; the caller chooses the value reported before any
     * update.
     */
    private final long mInitial;
    private long mValue;

    public RemoteLong(boolean required, long initialValue) {
        super(required);
        this.mInitial = initialValue;
        this.mValue = initialValue;
    }

    /**
     * Reset internal value to its initial value.
     */
    @Override
    protected void onReset() {
        mValue = mInitial;
    }

    /**
     * @return the internal value
     */
    public long getValue() {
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
    public boolean update(long value) {
        // The initialized flag is set even when the value equals the current one, so re-sending
        // the same value still answers a pending request.
        setUpdated();
        if (mValue != value) {
            mValue = value;
            return true;
        }
        return false;
    }
}
