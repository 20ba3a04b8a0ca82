/*
 * Generic timestamped wrapper for any value type. It equals another TimedValue when the base
 * comparison matches and the wrapped values are equal, whatever their generic type.
 */
package com.raltatro.athome.center.model;

import com.google.common.base.Objects;

public class TimedValue<Type> extends BaseTimedValue {

    private final Type mValue;

    public TimedValue(long milliseconds, Type value) {
        super(milliseconds);
        this.mValue = value;
    }

    public Type getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the wrapped value's own hashCode into the inherited hash with the prime 31.
        result = (prime * result) + mValue.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Guava's Objects.equal is null-safe, so two wrappers holding null values compare equal on
        // value.
        return (obj == this)
            ? true
            : ((obj instanceof TimedValue)
                ? (super.equals(obj) && Objects.equal(mValue, ((TimedValue)obj).mValue))
                : false);
    }

}
