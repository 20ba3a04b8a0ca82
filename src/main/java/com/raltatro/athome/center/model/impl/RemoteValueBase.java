package com.raltatro.athome.center.model.impl;

/**
 * Representation of a single Remote value. It handles the state of the value
 * with regards to initialization and requested state.
 * @note currently this is not intended to be synchronized, that is, all calls
 * must come from the same thread. If that happens to change in the future,
 * internal synchronization, or synchronization by the owner must be provided.
 */
abstract class RemoteValueBase
{
    /**
     * True if this value has to be requested when not initialized.
     */
    private final boolean mRequired;

    /**
     * True if corresponding internal value is flagged as initialized.
     */
    private boolean mInitialized;

    /**
     * True if an update of this value was requested.
     */
    private boolean mRequested;

    /**
     * Both flags start false, so a required value needs a request right after construction.
     */
    public RemoteValueBase(boolean required) {
        this.mRequired = required;
    }

    /**
     * Reset value to DEFAULT, and initialized = false, requested = false.
     * Derived classes should reset their internal state
     */
    public void reset() {
        this.mInitialized = false;
        this.mRequested = false;
        this.onReset();
    }

    /**
     * Reset initialized = false, requested = false, keeping the internal value.
     */
    public void softReset() {
        // Keeps the last known value readable while a fresh answer is awaited.
        this.mInitialized = false;
        this.mRequested = false;
    }
    
    /**
     * Called by reset() after the flags are cleared; subclasses restore their own value here.
     */
    protected abstract void onReset();

    /**
     * Set internal state as initialized and NOT requested.
     * @note Derived classes should provide a proper method for setting the internal value.
     */
    protected final void setUpdated() {
        // Clearing the request flag means any answer, changed or not, closes a pending request.
        this.mInitialized = true;
        this.mRequested = false;
    }

    /**
     * Set internal state as Requested
     */
    public final void setRequested() {
        this.mRequested = true;
    }

    /**
     * @return true if internal value is initialized
     */
    public final boolean isInitialized() {
        return mInitialized;
    }
    
    /**
     * @return true if this value is required
     */
    public final boolean isRequired() {
        return mRequired;
    }
    
    /**
     * @return true if this value is requested
     */
    public final boolean isRequested() {
        return mRequested;
    }
    
    /**
     * @return true if this value requires a query update
     */
    public final boolean needsRequest() {
        // True only for a required value with no answer yet and no request pending; callers call
        // setRequested() once the query is built, so it is not sent twice.
        return isRequired() && !isInitialized() && !isRequested();
    }
}
