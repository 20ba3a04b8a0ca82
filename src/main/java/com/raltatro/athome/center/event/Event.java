package com.raltatro.athome.center.event;

/**
 * This interface determines classes which are used for Guava EventBus.
 */
public interface Event {

    /** Tells apart instances of the same event; null unless the event has a custom tag. */
    default String getCustomTag() {
        return null;
    }
}
