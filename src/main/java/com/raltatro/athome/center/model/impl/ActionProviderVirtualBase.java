/*
 * Base for action providers that are not tied to a peripheral feature; it passes the versioned id
 * up and fixes isAction and isProvider to true for every subclass.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IActionProvider;

public abstract class ActionProviderVirtualBase extends RuleElementVirtualBase implements IActionProvider {

    public ActionProviderVirtualBase(String versionedId) {
        super(versionedId);
    }

    @Override
    final public boolean isAction() {
        return true;
    }

    @Override
    final public boolean isProvider() {
        return true;
    }

}
