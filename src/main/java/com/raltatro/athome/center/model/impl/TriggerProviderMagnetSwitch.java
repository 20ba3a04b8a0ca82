/*
 * Describes a magnet-switch trigger for one magnetic-switch feature. The parent class keeps the
 * feature and its peripheral. The title is a fixed resource string, and the description is the
 * peripheral name. Every trigger it creates is a new TriggerMagnetSwitch whose parent is this
 * provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.ITriggerMagnetSwitch;
import com.raltatro.athome.center.model.ITriggerProviderMagnetSwitch;

public class TriggerProviderMagnetSwitch
        extends TriggerProviderFeatureBase<IMagneticSwitchFeature>
        implements ITriggerProviderMagnetSwitch {
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderMagnetSwitch(IMagneticSwitchFeature feature) {
        // The feature is stored by the feature-based parent, and getDescription later reads the
        // peripheral name through it.
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_MAGNET_SWITCH;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.MAGNET_SWITCH;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_magnet_switch);
    }

    @Override
    public String getDescription(Context context) {
        // The peripheral name, so two switches are told apart by the device they sit on.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerMagnetSwitch newTrigger() {
        return new TriggerMagnetSwitch(this);
    }

    @Override
    public ITriggerProviderMagnetSwitch getProvider() {
        return this;
    }

    @Override
    public ITriggerMagnetSwitch getConfigurable() {
        // A new trigger per call, independent of any earlier one.
        return new TriggerMagnetSwitch(this);
    }
}
