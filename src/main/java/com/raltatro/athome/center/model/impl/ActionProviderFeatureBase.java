/*
 * Base for providers tied to a peripheral feature; both flags are final and true, so every
 * subclass counts as an action and as a provider.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IFeature;

public abstract class ActionProviderFeatureBase<TFeature extends IFeature> extends RuleElementFeatureBase<TFeature> implements IActionProvider {

    public ActionProviderFeatureBase(TFeature feature) {
        super(feature);
    }

    @Override
    public final boolean isAction() {
        return true;
    }

    @Override
    public final boolean isProvider() {
        return true;
    }

}
