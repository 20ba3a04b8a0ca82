/*
 * Describes the date-and-time trigger kind, which has no peripheral: it reports its trigger and
 * element type, reads its title and description from string resources, and builds
 * TriggerDateAndTime instances bound to itself. A shared INSTANCE is created when the class loads,
 * but the constructor is public, so other instances can also exist.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITriggerDateAndTime;
import com.raltatro.athome.center.model.ITriggerProviderDateAndTime;

public class TriggerProviderDateAndTime
    extends TriggerProviderVirtualBase
    implements ITriggerProviderDateAndTime
{
    public static final ITriggerProviderDateAndTime INSTANCE = new TriggerProviderDateAndTime();

    public TriggerProviderDateAndTime() {
        // The id string is passed to the virtual base as this provider's id.
        super("TRIGGER/DateAndTime");
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.DATE_AND_TIME;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.strRuleElementDateAndTime);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.trigger_date_and_time_description);
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_DATE;
    }

    @Override
    public ITriggerDateAndTime newTrigger() {
        // Each call returns a fresh, unconfigured trigger whose parent is this provider.
        return new TriggerDateAndTime(this);
    }

    @Override
    public ITriggerProviderDateAndTime getProvider() {
        return this;
    }

    @Override
    public ITriggerDateAndTime getConfigurable() {
        // Like newTrigger, this builds a new trigger on every call instead of caching one, so
        // editing it never changes this provider.
        return new TriggerDateAndTime(this);
    }
}
