/*
 * Describes the interval (recurrence) trigger kind, which is not attached to any peripheral. The
 * constructor is private, so INSTANCE is the only object of this class. It supplies fixed resource
 * texts and creates a new TriggerInterval each time one is requested.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITriggerInterval;
import com.raltatro.athome.center.model.ITriggerProviderInterval;

public class TriggerProviderInterval
    extends TriggerProviderVirtualBase
    implements ITriggerProviderInterval
{
    public static final ITriggerProviderInterval INSTANCE = new TriggerProviderInterval();

    private TriggerProviderInterval() {
        // This id is given to the virtual base and is also inherited by every trigger built from
        // this provider.
        super("TRIGGER/Interval");
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_INTERVAL;
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.INTERVAL;
    }

    @Override
    public String getTitle(Context context) {
        // The title is the recurrence string rather than a trigger-specific one.
        return context.getString(R.string.recurrence);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.trigger_interval_description);
    }

    @Override
    public ITriggerInterval newTrigger() {
        return new TriggerInterval(this);
    }

    @Override
    public ITriggerProviderInterval getProvider() {
        return this;
    }

    @Override
    public ITriggerInterval getConfigurable() {
        // Builds a separate trigger on each call, so each configuration starts unconfigured.
        return new TriggerInterval(this);
    }
}
