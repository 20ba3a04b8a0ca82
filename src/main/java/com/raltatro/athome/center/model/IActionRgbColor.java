package com.raltatro.athome.center.model;

/** Defines an action which will set the rgb color state */
public interface IActionRgbColor extends IAction {

   /**
    * Check these flags before the getters, since one configure overload fills hue with saturation
    * and the other only brightness.
    */
   boolean hasHue();

   boolean hasSaturation();

   boolean hasBrightness();

   /** Returns true if set color is on, else false */
   boolean getState();

   /** Get set hue value. Valid range is [0..360] */
   float getHue();

   /** Get set saturation value. Valid range is [0..1] */
   float getSaturation();

   /** Get set brightness value. Valid range is [0..1] */
   float getBrightness();

   /** Configure the action */
   void configure(boolean state, float hue, float saturation);

   /** Configure the action */
   void configure(boolean state, float brightness);

   /** Returns the rgb color feature of this action */
   IRgbColorFeature getFeature();

   /**
    * Both provider accessors are narrowed to the rgb color provider, so callers need no cast.
    */
   @Override
   IActionProviderRgbColor getActionProvider();

   @Override
   IActionProviderRgbColor getProvider();

   @Override
   IActionRgbColor getConfigurable();
}
