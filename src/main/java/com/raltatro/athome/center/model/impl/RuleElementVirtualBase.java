/*
 * Base for rule elements not bound to any peripheral: the caller supplies the id, which equalsId
 * compares, and getFeature and getPeripheral return null. The trigger, action and modifier flags
 * default to false, and subclasses may override all three.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;

public abstract class RuleElementVirtualBase extends RuleElementBase {

    private final String mId;

    public RuleElementVirtualBase(final String id) {
        this.mId = id;
    }

    @Override
    public final String getId() {
        return mId;
    }

    @Override
    public final boolean isPeripheralBased() {
        return false;
    }

    @Override
    public final IFeature getFeature() {
        return null;
    }

    @Override
    public final IPeripheral getPeripheral() {
        return null;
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
    public boolean isModifier() {
        return false;
    }

}
