/*
 * Marker with no members; only such objects are accepted by GlobalEventBus.notifyChange.
 */
package com.raltatro.athome.center.event;

public interface SelfEventObject extends Event {
}
