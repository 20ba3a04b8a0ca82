package com.raltatro.athome.center.event;

/**
 * This interface determines classes which are used for Guava EventBus.
 */
public interface Event {
}
