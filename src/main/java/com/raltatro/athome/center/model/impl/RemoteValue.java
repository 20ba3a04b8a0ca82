package com.raltatro.athome.center.model.impl;

import com.google.common.base.Objects;

/**
 * Representation of a single Remote value. It handles the state of the value
 * with regards to initialization and requested state.
 * @note currently this is not intended to be synchronized, that is, all calls
 * must come from the same thread. If that happens to change in the future,
 * internal synchronization, or synchronization by the owner must be provided.
 */
public class RemoteValue<Type> extends RemoteValueBase
{
    /**
     * The same reference is restored on every reset, so changes made to a mutable initial value
     * stay after reset().
     */
    private final Type mInitial;
    private Type mValue;

    public RemoteValue(boolean required, Type initialValue) {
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
    public Type getValue() {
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
    public boolean update(Type value) {
        setUpdated();
        // Objects.equal accepts null on either side; null to null reports no change, and null to a
        // value reports one.
        if (!Objects.equal(mValue, value)) {
            mValue = value;
            return true;
        }
        return false;
    }
}
