/*
 * Narrows the provider and action return types to switch ones and exposes the switch feature.
 */
package com.raltatro.athome.center.model;

public interface IActionProviderSwitch extends IActionProvider {
    public IActionProviderSwitch getProvider();
    public IActionSwitch getConfigurable();
    public ISwitchFeature getFeature();

    public IActionSwitch newAction();
}
