package com.raltatro.athome.center.model;

/**
 * Interface for a rule element which has settings to configure this rule element
 *
 */
public interface IRuleElementConfigurable extends IRuleElement {
    /**
     * Boxed Integer, so it can be null; callers must check before unboxing or a
     * NullPointerException is thrown.
     */
    Integer getColorMarker();
}
