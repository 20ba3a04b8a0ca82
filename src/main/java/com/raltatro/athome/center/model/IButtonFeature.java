package com.raltatro.athome.center.model;

import com.raltatro.athome.center.model.impl.ButtonData;

/** The ButtonFeature interface */
public interface IButtonFeature extends IFeature {
    /** Get the number of buttons */
    int getButtonCount();

    /** Get last button event or null if none received yet */
    TimedValue<ButtonData> getLastButtonEvent(int button);

    /**
     * Narrows IFeature.getTriggerProvider to the button trigger provider.
     */
    ITriggerProviderButton getTriggerProvider();
}
