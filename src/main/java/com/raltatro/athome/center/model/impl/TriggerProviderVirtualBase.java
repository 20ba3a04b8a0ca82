package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.ITriggerProvider;

/**
 * Virtual triggers are not attached to peripherals.
 */
public abstract class TriggerProviderVirtualBase
    extends RuleElementVirtualBase
    implements ITriggerProvider
{
    /**
     * @param id Final id this provider will have.
     */
    public TriggerProviderVirtualBase(String id) {
        super(id);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrigger() {
        // Final, like isProvider: every virtual provider reports both flags, while triggers built
        // on TriggerVirtualBase report isProvider false.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isProvider() {
        return true;
    }
}
