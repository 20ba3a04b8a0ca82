/*
 * Describes a motion trigger for a single motion feature. The feature-based parent remembers the
 * feature and its peripheral. The title is a fixed string resource, the description is that
 * peripheral's name, and both factory methods return new TriggerMotion objects linked back to this
 * provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IMotionFeature;
import com.raltatro.athome.center.model.ITriggerMotion;
import com.raltatro.athome.center.model.ITriggerProviderMotion;

public class TriggerProviderMotion
    extends TriggerProviderFeatureBase<IMotionFeature>
    implements ITriggerProviderMotion
{
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderMotion(IMotionFeature feature) {
        // Hands the feature to the parent, which getDescription depends on for the peripheral
        // lookup.
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_MOTION;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.MOTION;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_motion);
    }

    @Override
    public String getDescription(Context context) {
        // Uses the device name rather than a resource text.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerMotion newTrigger() {
        return new TriggerMotion(this);
    }

    @Override
    public ITriggerProviderMotion getProvider() {
        return this;
    }

    @Override
    public ITriggerMotion getConfigurable() {
        // A new trigger on every call.
        return new TriggerMotion(this);
    }
}
