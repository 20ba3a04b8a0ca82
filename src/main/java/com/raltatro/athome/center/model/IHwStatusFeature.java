/*
 * Marker type for the hardware status feature, adding nothing to IFeature.
 */
package com.raltatro.athome.center.model;

public interface IHwStatusFeature extends IFeature {
}
