/*
 * Models an RGB light action that holds an on/off state plus optional hue, saturation and
 * brightness, each -1 when unset. Two configure overloads set the colour pair and the brightness
 * separately and clamp set values into range. getDescription and getColorMarker read these values
 * to build user text and a colour swatch. addToPbRule writes only the set fields, plus a packed
 * colour when all three are set, into the protocol rule keyed by the peripheral uid.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProviderRgbColor;
import com.raltatro.athome.center.model.IActionRgbColor;
import com.raltatro.athome.center.model.IRgbColorFeature;
import com.raltatro.athome.center.utils.ColorNames;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.Locale;

public class ActionRgbColor extends ActionFeatureBase<IActionProviderRgbColor, IRgbColorFeature> implements IActionRgbColor {

    /**
     * Marks an unset component. Only -1 itself means unset; configure clamps any other negative
     * value to 0.
     */
    public static final float UNSET = -1;

    /**
     * Both configure overloads write this state, so the state from whichever runs last is kept.
     */
    private boolean mState;
    /**
     * Once set, hue stays within 0..360 degrees, and saturation and brightness within 0..1.
     */
    private float mHue;
    private float mSaturation;
    private float mBrightness;

    public ActionRgbColor(IActionProviderRgbColor f) {
        super(f, f.getFeature());

        // All three components start unset, so until configure runs the description depends only
        // on the state.
        mHue = UNSET;
        mSaturation = UNSET;
        mBrightness = UNSET;
    }

    @Override
    public boolean mayHaveDurationSet() {
        return false;
    }

    @Override
    public Object clone() {
        IActionRgbColor a = getProvider().newAction();
        // Copies the colour and then the brightness through the two overloads; both pass the same
        // state, so the order does not affect the copy.
        a.configure(mState, mHue, mSaturation);
        a.configure(mState, mBrightness);
        return a;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        String r = "";

        if (!mState) {
            r = context.getString(R.string.item_switch_off_text, getPeripheral().getName());
        } else { // state is on
            if (mHue != UNSET && mSaturation != UNSET) { // hue and saturation set
                // Value is fixed at 1, so the colour name depends only on hue and saturation and
                // not on brightness.
                float[] hsv = new float[] { mHue, mSaturation, 1F };
                int color = Color.HSVToColor(hsv);
                String colorName = ColorNames.getColorNameFromHex(color);

                if (mBrightness == UNSET) { // brightness unset
                    r = context.getString(R.string.item_rgb_color_text, getPeripheral().getName(), colorName);
                } else { // brightness set
                    // Brightness in 0..1 becomes a truncated whole percentage: 0.456 gives 45 and
                    // is shown as 45%. The clamp keeps the result within 0..100.
                    int valueInt = (int) (mBrightness * 100);
                    if (valueInt > 100) {
                        valueInt = 100;
                    }
                    if (valueInt < 0) {
                        valueInt = 0;
                    }
                    // A fixed locale formats the percentage the same way whatever the device
                    // locale is.
                    String valueString = String.format(Locale.US, "%d%%", valueInt);
                    r = context.getString(R.string.item_rgb_color_brightness_text, getPeripheral().getName(), colorName, valueString);
                }
            } else { // hue and saturation unset
                // With no colour and no brightness, an on action reads as a plain switch-on.
                if (mBrightness == UNSET) { // && brightness unset
                    r = context.getString(R.string.item_switch_on_text, getPeripheral().getName());
                } else { // brightness set
                    int valueInt = (int) (mBrightness * 100);
                    if (valueInt > 100) {
                        valueInt = 100;
                    }
                    if (valueInt < 0) {
                        valueInt = 0;
                    }
                    String valueString = String.format(Locale.US, "%d%%", valueInt);
                    r = context.getString(R.string.item_rgb_brightness_text, getPeripheral().getName(), valueString);
                }
            }
        }
        return r;
    }

    @Override
    public Integer getColorMarker() {
        // Null means no marker: off actions, and on actions that lack hue or saturation, get none.
        Integer marker = null;
        if (mState) {
            float hue, sat, value;

            if (mHue != UNSET && mSaturation != UNSET) { // hue and saturation set
                hue = mHue;
                sat = mSaturation;
                // Brightness is ignored here, so the marker shows the colour at full value; for
                // example, hue 0 with saturation 1 gives pure red.
                value = 1;

                float[] hsv = new float[] { hue, sat, value };
                int color = Color.HSVToColor(hsv);

                marker = color;
            }
        }
        return marker;
    }

    @Override
    public IActionRgbColor getConfigurable() {
        return this;
    }

    @Override
    public void configure(boolean state, float hue, float saturation) {
        mState = state;
        mHue = hue;
        mSaturation = saturation;

        // Clamping skips the sentinel so that -1 stays unset. For example, hue 400 becomes 360 and
        // hue -5 becomes 0.
        if (mHue != UNSET) {
            if (mHue < 0) {
                mHue = 0;
            }
            if (mHue > 360) {
                mHue = 360;
            }
        }

        if (mSaturation != UNSET) {
            if (mSaturation < 0) {
                mSaturation = 0;
            }
            if (mSaturation > 1) {
                mSaturation = 1;
            }
        }
    }

    @Override
    public void configure(boolean state, float brightness) {
        mState = state;
        mBrightness = brightness;

        // Same rule as for hue and saturation: brightness 1.5 becomes 1, -0.2 becomes 0, and -1
        // stays unset.
        if (mBrightness != UNSET) {
            if (mBrightness < 0) {
                mBrightness = 0;
            }
            if (mBrightness > 1) {
                mBrightness = 1;
            }
        }
    }

    @Override
    public boolean getState() {
        return mState;
    }

    @Override
    public boolean hasHue() {
        // Each has-check compares against the sentinel, so a clamped 0 counts as set.
        return mHue != UNSET;
    }

    @Override
    public boolean hasSaturation() {
        return mSaturation != UNSET;
    }

    @Override
    public boolean hasBrightness() {
        return mBrightness != UNSET;
    }

    @Override
    public float getHue() {
        return mHue;
    }

    @Override
    public float getSaturation() {
        return mSaturation;
    }

    @Override
    public float getBrightness() {
        return mBrightness;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbRgbColorAction.Builder action = AppProtocol.PbRgbColorAction.newBuilder();
        // Hue is sent as whole degrees, and saturation and brightness as truncated percentages;
        // for example, saturation 0.5 is sent as 50.
        Log.d("addToRule", "add to rule");
        action.setState(mState);
        if (mHue != UNSET) {
            action.setHue((int) mHue);
        }
        if (mSaturation != UNSET) {
            action.setSaturation((int) (mSaturation * 100));
        }
        if (mBrightness != UNSET) {
            action.setValue((int) (mBrightness * 100));
        }

        // This packed colour uses the real brightness as value, unlike the description and marker,
        // which fix value at 1.
        if (mHue != UNSET && mSaturation != UNSET && mBrightness != UNSET) {
            int color = Color.HSVToColor(new float[]{mHue, mSaturation, mBrightness});
            action.setColor(color);
        }

        rule.addPeripheralAction(AppProtocol.PbPeripheralAction.newBuilder().setUid(getPeripheral().getUid()).setRgbColor(action));
    }

}
