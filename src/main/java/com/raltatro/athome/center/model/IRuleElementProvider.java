package com.raltatro.athome.center.model;

/**
 * Interface for the provider of a rule element, i.e the trigger, action or modifier provider.
 *
 */
public interface IRuleElementProvider extends IRuleElement {}
