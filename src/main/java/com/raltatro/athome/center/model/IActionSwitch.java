/*
 * A switch action whose states at start and stop are TwoStateAction values, set together through
 * configure.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.TwoStateAction;

/** Defines an action which will switch a switch somewhere */
public interface IActionSwitch extends IAction {
    @Override
    public IActionProviderSwitch getActionProvider();
    public IActionProviderSwitch getProvider();
    public IActionSwitch getConfigurable();
    public ISwitchFeature getFeature();

    public TwoStateAction getStart();
    public TwoStateAction getStop();

    /**
     * Deprecated boolean form; the two-state overload below sets start and stop explicitly.
     */
    @Deprecated
    public void configure(boolean on);
    public void configure(TwoStateAction start, TwoStateAction stop);
}
