package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.UiElementType;

import java.util.List;

/**
 * Implementations are registered with UiElementFactory and keyed by getType().
 */
public interface UiElementTypeSupplier {
    /**
     * Returns the type of the UiElement that this object creates.
     * @return the type, never null.
     */
    UiElementType getType();

    /**Creates an UiElement.
     *
     * @param param the parameter list
     * @return the UiElement or null if this type is not available.
     */
    UiElement create(List<String> param, long id);

    /**
     * Returns true if it makes sense to create an {@link UiElement} for this type, given the installed peripherals.
     */
    boolean isAvailable();
}
