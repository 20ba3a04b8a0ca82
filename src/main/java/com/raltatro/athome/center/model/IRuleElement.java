package com.raltatro.athome.center.model;

import android.content.Context;

import com.raltatro.athome.center.constants.RuleElementType;

/**
 * Interface for a rule element, i.e a trigger, an action or a modifier
 */
public interface IRuleElement {
    /**
     * Gets the id of the rule element
     */
    String getId();

    /**
     * Gets a user-friendly title for this rule element
     */
    String getTitle(Context context);

    /**
     * Gets a user-friendly description of this rule element
     */
    String getDescription(Context context);

    /**
     * Gets the type of rule element
     */
    RuleElementType getElementType();

    /**
     * Gets the peripheral where this rule element belongs to
     *
     * @return null if the rule element doesn't belong to a peripheral
     */
    IPeripheral getPeripheral();

    /**
     * Gets the feature where this rule element belongs to
     *
     * @return null if the rule element doesn't belong to a feature
     */
    IFeature getFeature();

    /**
     * Gets if this rule element is a provider
     */
    boolean isProvider();

    /**
     * Gets if this rule element is a trigger
     */
    boolean isTrigger();

    /**
     * Gets if this rule element is an action
     */
    boolean isAction();

    /**
     * Gets if this rule element is a modifier
     */
    boolean isModifier();

    /** Gets if this rule element refers to a peripheral. */
    boolean isPeripheralBased();

    /**
     * Gets the configurable interface of this rule element
     *
     * @return null if there are no setting to be configured for the rule element 
     */
    IRuleElementConfigurable getConfigurable();

    /** Gets the provider interface of this rule element. */
    IRuleElementProvider getProvider();

    /**
     * Compares the id of this rule element with the id of the given one.
     */
    public boolean equalsId(IRuleElement re);
}
