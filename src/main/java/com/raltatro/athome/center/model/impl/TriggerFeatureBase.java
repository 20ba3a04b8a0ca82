/*
 * Common base for triggers bound to one feature of a peripheral. At construction it reads the
 * provider's trigger type and rule element type and keeps them, so the identity getters are final
 * and never call back into the provider. Subclasses create copies through getProvider and supply
 * their own description and protobuf output.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.ITriggerProvider;

public abstract class TriggerFeatureBase
                      <TProvider extends ITriggerProvider, TFeature extends IFeature>
                      extends RuleElementFeatureBase<TFeature>
                      implements ITrigger, IRuleElementInternal {

    private final TProvider mParent;
    private final TriggerType mType;
    private final RuleElementType mElementType;

    public TriggerFeatureBase(TProvider parent,
                              TFeature feature) {
        super(feature);
        mParent = parent;
        // Both types are read once here, so the provider must already report them when the trigger
        // is constructed.
        mType = parent.getTriggerType();
        mElementType = parent.getElementType();
    }
    
    @Override
    public Object clone() {
    	return null;
    }
    
    @Override
    public final RuleElementType getElementType() {
        return mElementType;
    }

    @Override
    public final TriggerType getTriggerType() {
        return mType;
    }
    
    @Override
    public final TProvider getTriggerProvider() {
        return mParent;
    }

    /**
     * Returns the same provider as getTriggerProvider, under the name the subclasses use when
     * cloning.
     */
    @Override
    public final TProvider getProvider() {
        return mParent;
    }

    @Override
    public final boolean isTrigger() {
        return true;
    }

    @Override
    public final boolean isProvider() {
        return false;
    }
    
    /**
     * Defaults to no color marker. Subclasses may override it, since the method is not final.
     */
    @Override
    public Integer getColorMarker() {
        return null;
    }
}
