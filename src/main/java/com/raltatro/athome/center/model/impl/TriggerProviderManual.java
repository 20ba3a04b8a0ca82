/*
 * Describes the manual trigger kind, a virtual trigger with no peripheral. The private constructor
 * means INSTANCE is the only object of this class. Its title and description come from string
 * resources, and each request for a trigger yields a new TriggerManual bound to that single
 * instance.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITriggerManual;
import com.raltatro.athome.center.model.ITriggerProviderManual;

public class TriggerProviderManual
    extends TriggerProviderVirtualBase
    implements ITriggerProviderManual
{
    public static final ITriggerProviderManual INSTANCE = new TriggerProviderManual();

    private TriggerProviderManual() {
        // This id belongs to the provider and is reused by each TriggerManual made from it.
        super("TRIGGER/Manual");
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_MANUAL;
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.MANUAL;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_manual_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.trigger_manual_description);
    }

    @Override
    public ITriggerManual newTrigger() {
        // Each call returns a fresh trigger whose parent is INSTANCE.
        return new TriggerManual(this);
    }

    @Override
    public ITriggerProviderManual getProvider() {
        return this;
    }

    @Override
    public ITriggerManual getConfigurable() {
        // Same construction as newTrigger, not a shared object.
        return new TriggerManual(this);
    }
}
