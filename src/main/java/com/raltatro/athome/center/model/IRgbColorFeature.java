/*
 * Feature whose color is requested as an int and read back as a TimedInt.
 */
package com.raltatro.athome.center.model;

public interface IRgbColorFeature extends IFeature {

    void requestColor(int color);
    TimedInt getColor();

    IActionProviderRgbColor getActionProvider();
}
