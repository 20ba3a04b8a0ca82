/*
 * Narrows the provider and action return types to siren ones and exposes the siren feature.
 */
package com.raltatro.athome.center.model;

public interface IActionProviderSiren extends IActionProvider {
    public IActionProviderSiren getProvider();
    public IActionSiren getConfigurable();
    public ISirenFeature getFeature();

    public IActionSiren newAction();
}
