/*
 * Base for triggers without a peripheral. The constructor copies the provider's id, trigger type
 * and element type once, so every trigger built from one provider reports the same three values
 * for its whole life. It marks instances as triggers but not providers and keeps the provider for
 * getProvider and getTriggerProvider. It also supplies defaults, a null clone and no color marker,
 * that subclasses such as TriggerSunriseSunset replace where needed.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.ITriggerProvider;

/**
 * Base class for any triggers that have no related peripheral nor feature.
 *
 * @param <TProvider> Provider used by this trigger.
 */
public abstract class TriggerVirtualBase<TProvider extends ITriggerProvider>
    extends RuleElementVirtualBase
    implements ITrigger, IRuleElementInternal
{
    /**
     * The provider that created this trigger. Subclasses reach it through getProvider, for example
     * to build clones with newTrigger.
     */
    private final TProvider mParent;
    private final TriggerType mType;
    private final RuleElementType mElementType;

    /**
     * @param parent Parent of this instance.
     */
    public TriggerVirtualBase(TProvider parent) {
        // parent must not be null. Its id becomes this trigger's id, so the trigger and its
        // provider share one id.
        super(parent.getId());

        mParent = parent;
        mType = parent.getTriggerType();
        mElementType = parent.getElementType();
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        // Returns null unless a subclass overrides it, as TriggerSunriseSunset does.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final RuleElementType getElementType() {
        return mElementType;
    }

    /** {@inheritDoc} */
    @Override
    public final TriggerType getTriggerType() {
        return mType;
    }

    /** {@inheritDoc} */
    @Override
    public final TProvider getTriggerProvider() {
        return mParent;
    }

    /** {@inheritDoc} */
    @Override
    public final TProvider getProvider() {
        // Returns the same object as getTriggerProvider, typed as the subclass's provider.
        return mParent;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrigger() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isProvider() {
        // False for trigger instances, whereas the provider classes report true.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getColorMarker() {
        // No color marker is given for virtual triggers.
        return null;
    }
}
