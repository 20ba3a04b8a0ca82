/*
 * Renders one list row for a colour bulb peripheral and lets the user toggle it. onCreateView
 * inflates the row and caches its views. onViewGetsVisible then refreshes the name, background
 * colour, black-or-white foreground, dimming and bulb image from the peripheral's switch and RGB
 * colour features. The colour read in getBackgroundColor is stored in mColorBackground, and the
 * later brightness checks reuse it. onClick toggles the bulb by requesting the state opposite to
 * the last reported one.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRgbColorFeature;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity;

public class ColorBulbPeripheralUi extends PeripheralItemUi  {

    private final static String TAG = "ColorBulbPeripheralUi";
    public static final float ALPHA_DIMMED = 0.3f;
    public static final float ALPHA_REGULAR = 1f;

    /**
     * Last full-brightness colour taken from the colour feature, opaque grey until one is read.
     * Offline or colourless states show it with 0x80 taken off the alpha byte, e.g. 0xFFa0a0a0
     * becomes 0x7Fa0a0a0.
     */
    private int mColorBackground = 0xFFa0a0a0;
    private ISwitchFeature mSwitchFeature;
    private IRgbColorFeature mColorFeature;

    private ImageView mToggleIcon;
    private ImageView mBulbImage;
    private TextView mPeripheralName;

    public ColorBulbPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral){
        super(context, uiElement, peripheral);
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup parent) {
        Log.d(TAG, "onCreateView");

        View createdView = layoutInflater.inflate(R.layout.listitem_color_bulb_peripheral, parent, false);

        View background = createdView.findViewById(R.id.colored_background);

        //handle click to bring fullscreen
        createdView.findViewById(R.id.click_redirection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickView();
            }
        });

        mToggleIcon = (ImageView)createdView.findViewById(R.id.toggle);
        // The touch listener only changes the bulb image alpha and returns false, so the touch
        // still reaches the area's other handlers. The same listener is also kept on the view as a
        // tag under view_depends_on_preference_key.
        View touchArea = createdView.findViewById(R.id.background_touch_area);
        touchArea.setOnTouchListener(mOnTouchListener);
        touchArea.setTag(R.id.view_depends_on_preference_key, mOnTouchListener);

        mPeripheralName = (TextView) createdView.findViewById(R.id.peripheral_name);
        mBulbImage = (ImageView) createdView.findViewById(R.id.bulb_icon);

        // Hands the background view to the base class, whose mBackgroundColorView is what
        // updateBackgroundColor paints.
        setBackgroundColorView(background);
        setCreatedView(createdView);

        return createdView;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        Log.d(TAG, "onViewGetsVisible");

        mPeripheralName.setText(mPeripheral.getName());
        // Black or white is chosen from the stored mColorBackground, which updateBackgroundColor()
        // refreshes, so it runs first.
        updateBackgroundColor();
        setBulbIconBlackOrWhite();
        setBulbStateBlackOrWhite();

        // An offline bulb image is drawn at 0.3 alpha, the same dimming a touch applies; an online
        // refresh sets it back to full alpha.
        if (isOnline()) {
            mBulbImage.setAlpha(ALPHA_REGULAR);
        } else {
            mBulbImage.setAlpha(ALPHA_DIMMED);
        }

        // update the bulb image
        if (isBulbOn()) {
            mBulbImage.setImageResource(R.drawable.ic_bigicon_bulb_on);
        } else {
            mBulbImage.setImageResource(R.drawable.ic_bigicon_bulb_off);
        }
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.transparent;
    }

    /**
     * Returns the row background colour. When the bulb is online and reports a colour, it makes
     * that colour opaque, forces its HSV value to 1 and stores it. Otherwise it returns the stored
     * colour with 0x80 taken off the alpha byte, a half-transparent version.
     */
    private int getBackgroundColor() {
        int newColor;
        if(isOnline()){
            TimedInt timedColor = getColorFeature().getColor();
            if(timedColor != null) {
                //This code assumes color in the format androidColor=0x0042831E
                int color = timedColor.getValue() - 0x01000000;

                //Looks nicer when background at max brightness
                float[] hsv = new float[3];
                // With the 0x0042831E format, subtracting 0x01000000 wraps in 32-bit int
                // arithmetic to 0xFF42831E, an opaque colour. The HSV step then keeps hue and
                // saturation but sets value to full.
                Color.colorToHSV(color, hsv);
                hsv[2] = 1f;
                color = Color.HSVToColor(hsv);

                mColorBackground = color;
                Log.d(TAG,"getBackgroundColor: color=" + String.format("0x%x", color) + " mColorBackground=" + String.format("0x%x", mColorBackground));
                newColor = mColorBackground;
            } else {
                newColor = mColorBackground - 0x80000000;
            }
        } else {
            newColor = mColorBackground - 0x80000000;
        }
        return newColor;
    }

    /**
     * Looks up the SWITCH feature on first use and caches it. Null is not cached, so a peripheral
     * without the feature throws IllegalStateException on every call.
     */
    private ISwitchFeature getSwitchFeature(){
        if(mSwitchFeature == null){
            mSwitchFeature = (ISwitchFeature) mPeripheral.getFeature(FeatureType.SWITCH);
        }

        if(mSwitchFeature == null){
            throw new IllegalStateException("mSwitchFeature should never be null!");
        }

        return mSwitchFeature;
    }

    /**
     * Same lazy lookup for the RGBCOLOR feature; getBackgroundColor reaches it only while online.
     */
    private IRgbColorFeature getColorFeature() {
        if(mColorFeature == null) {
            mColorFeature = (IRgbColorFeature) mPeripheral.getFeature(FeatureType.RGBCOLOR);
        }
        if(mColorFeature == null) {
            throw new IllegalStateException("mColorFeature should never be null!");
        }
        return mColorFeature;
    }

    @Override
    protected void updateBackgroundColor(){
        Log.d(TAG, "updateBackgroundColor");

        // With no background view set, getBackgroundColor is not called, so mColorBackground is
        // not refreshed either.
        if(mBackgroundColorView != null) {
            mBackgroundColorView.setBackgroundColor(getBackgroundColor());
        }
    }

    /**
     * LightingColorFilter(0, x) multiplies each pixel's RGB by zero and adds x while keeping its
     * alpha. Icons therefore become solid black on bright backgrounds and solid white on dark
     * ones.
     */
    private void setBulbIconBlackOrWhite() {
        Log.d(TAG, "setBulbIconBlackOrWhite");
        if (isBright()) {
            mBulbImage.setColorFilter(new LightingColorFilter(0, 0x000000));
            mToggleIcon.setColorFilter(new LightingColorFilter(0, 0x000000));
        } else {
            mBulbImage.setColorFilter(new LightingColorFilter(0, 0xFFFFFF));
            mToggleIcon.setColorFilter(new LightingColorFilter(0, 0xFFFFFF));
        }
    }

    private void setBulbStateBlackOrWhite() {
        if (isBright()) {
            mPeripheralName.setTextColor(0xFF000000);
        } else {
            mPeripheralName.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Judges the stored mColorBackground, not the half-transparent colour shown while offline, so
     * an offline row keeps the contrast of the last full-brightness colour.
     */
    private boolean isBright() {
        return UIUtils.isBright(mColorBackground);
    }

    /**
     * A peripheral with no status counts as offline.
     */
    private boolean isOnline() {
        return mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE;
    }

    /**
     * Dims the image as feedback before requesting the new state. Nothing here restores the alpha;
     * onViewGetsVisible sets it again.
     */
    @Override
    public void onClick(View v) {
        //toggle the bulb only when the peripheral is online
        if (isOnline()) {
            mBulbImage.setAlpha(ALPHA_DIMMED);
            toggleSwitch();
        }
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Pressing dims the bulb image and a cancelled gesture restores it. ACTION_UP leaves
            // it dimmed, as onClick does. Touches on an offline bulb change nothing.
            if (isOnline()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mBulbImage.setAlpha(ALPHA_DIMMED);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mBulbImage.setAlpha(ALPHA_REGULAR);
                        break;
                    default:
                        break;
                }
            }

            return false;
        }
    };

    /**
     * A missing switch state is read as off, so toggleSwitch then requests on.
     */
    private boolean isBulbOn(){
        boolean result = false;

        TimedBool switchState = getSwitchFeature().getState();
        if(switchState != null){
            TimedBool state = getSwitchFeature().getState();
            result = state.getValue();
        } else{
            Log.d(TAG, "switchFeature state is null, we guess bulb OFF in that case");
        }

        return result;
    }

    private void turnBulbOn(){
        getSwitchFeature().requestState(true);
    }

    private void turnBulbOff(){
        getSwitchFeature().requestState(false);
    }

    /**
     * Requests the opposite of the last reported state without changing any view itself.
     */
    protected void toggleSwitch(){
        if(isBulbOn()){
            turnBulbOff();
        } else {
            turnBulbOn();
        }
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment(){
        ColorBulbFullScreenItemUi fullscreen = new ColorBulbFullScreenItemUi();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("display_mode", ChooseSmartPlugDisplayModeWizardActivity.DisplayMode.SWITCH);
        fragmentArguments.putLong("element_id", getUiElement().getId());
        fullscreen.setArguments(fragmentArguments);

        return prepareFullScreenItemUi(fullscreen);
    }

}
