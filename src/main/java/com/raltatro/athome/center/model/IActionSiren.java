/*
 * A siren action whose start and stop behaviour comes from TwoStateAction values.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.TwoStateAction;

public interface IActionSiren extends IAction {

    @Override
    public IActionProviderSiren getActionProvider();
    public IActionProviderSiren getProvider();
    public IActionSiren getConfigurable();
    public ISirenFeature getFeature();

    public TwoStateAction getStart();
    public TwoStateAction getStop();

    /**
     * Sets the start and stop states, on time, off time, siren mode and repeat value in one call.
     */
    public void configure(TwoStateAction start, TwoStateAction stop, long onTime, long offTime, ISirenFeature.SirenMode mode, long repeat);
}
