/*
 * Base for rule elements bound to one feature of a peripheral. The id is the peripheral uid, a
 * slash and the feature type name, so uid "abc" with an RFY feature gives "abc/RFY", and equalsId
 * compares these ids. Subclasses may override isTrigger and isAction, but isModifier stays false.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;

public abstract class RuleElementFeatureBase<FeatureT extends IFeature> extends RuleElementBase {

    private final FeatureT mFeature;
    private final IPeripheral mPeripheral;
    private final String mId;

    /**
     * The feature and its peripheral must be non-null here, because both are dereferenced to build
     * the id.
     */
    public RuleElementFeatureBase(final FeatureT feature) {
        this.mFeature = feature;
        this.mPeripheral = feature.getPeripheral();
        this.mId = mPeripheral.getUid() + "/" + mFeature.getType().name();
    }

    @Override
    public final String getId() {
        return mId;
    }

    @Override
    public final boolean isPeripheralBased() {
        return true;
    }

    @Override
    public final FeatureT getFeature() {
        return mFeature;
    }

    @Override
    public final IPeripheral getPeripheral() {
        return mPeripheral;
    }

    @Override
    public boolean isTrigger() {
        return false;
    }

    @Override
    public boolean isAction() {
        return false;
    }

    @Override
    public final boolean isModifier() {
        return false;
    }

}
