/*
 * Full-screen control for a color bulb: a switch toggles it, a color picker sets hue and
 * saturation, a slider sets brightness, and the background cross-fades to the bulb's reported
 * color. mHSV is the working color: the picker writes its hue and saturation, the slider replaces
 * it, and releasing either sends it to the bulb. updateState runs at creation and on each
 * peripheral update. It reads the reported color back into mHSV and refreshes enabled state, icon
 * and text contrast. Features are read lazily from the first peripheral, and getSwitchFeature
 * throws IllegalStateException when either the switch or the color feature is missing.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity;

public class ColorBulbFullScreenItemUi extends PeripheralFullScreenItemUi {

    private final static String TAG = "ColorBulbFullScreenItemUi";

    public final static String KEY_DISPLAY_MODE = "display_mode";
    public final static String KEY_UI_ELEMENT_ID = "element_id";
    
    private View mBgView1;
    private View mBgView2;
    private View mBulbSwitchGroup;
    private ImageView mBulbImage;
    private TextView mTextBulbState;
    private TextView mTextColor;
    private TextView mTextBrightness;
    private ColorPickerView mColorPicker;
    private BrightnessSliderView mBrightnessSlide;
    /**
     * Tracks which background view shows the current color, so setBackgroundColor can fade between
     * the two.
     */
    private int whichBgDisplayed = 0; // 0: none, 1: bg1, 2: bg2
    /**
     * Working color as hue, saturation and value; all zeros until updateState reads the bulb's
     * color.
     */
    private float[] mHSV = new float[]{0,0,0};
    /**
     * Same hue and saturation as mHSV but with value fixed at 1, used for the background, picker
     * pointer and contrast choice.
     */
    private float[] mHSVbackground = new float[]{0,0,0};
    private IRgbColorFeature mColorFeature;
    private ISwitchFeature mSwitchFeature;
    /**
     * Action bar title saved before it is replaced with the peripheral name, so onDestroyView can
     * restore it.
     */
    private String mParentName;
    ChooseSmartPlugDisplayModeWizardActivity.DisplayMode mCurrentDisplayMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mParentName = (String) getActivity().getActionBar().getTitle();

        mView = inflater.inflate(R.layout.fragment_fullscreen_item_colorbulb, container, false);

        mBgView1 =  mView.findViewById(R.id.background1);
        mBgView2 =  mView.findViewById(R.id.background2);
        mBulbSwitchGroup =  mView.findViewById(R.id.bulbswitchgroup);
        mBulbImage = (ImageView) mBulbSwitchGroup.findViewById(R.id.bulbimage);
        mTextBulbState = (TextView) mBulbSwitchGroup.findViewById(R.id.bulbtext);
        mTextColor = (TextView) mView.findViewById(R.id.colortext);
        mTextBrightness = (TextView) mView.findViewById(R.id.brightnesstext);

        mColorPicker = (ColorPickerView) mView.findViewById(R.id.colorpicker);
        mBrightnessSlide = (BrightnessSliderView) mView.findViewById(R.id.brightnessslide);
        mBrightnessSlide.setHSV(mHSV);

        // isBulbOn goes through getSwitchFeature, so creation throws when the switch or color
        // feature is missing; updateState at the end re-applies this with the online check.
        if (isBulbOn()) {
            mColorPicker.setEnabled(true);
            mBrightnessSlide.setEnabled(true);
        } else {
            mColorPicker.setEnabled(false);
            mBrightnessSlide.setEnabled(false);
        }

        
        // Only hue and saturation are taken from the picker, so the current brightness in mHSV[2]
        // is kept; the slider is redrawn in the new hue.
        mColorPicker.setOnSelectionChangeListener(new ColorPickerView.OnSelectionChangeListener() {
            @Override
            public void onSelectionChange() {
                if (isBulbOn()) {
                    float[] hsv = mColorPicker.getHSV();
                    mHSV[0] = hsv[0];
                    mHSV[1] = hsv[1];
                    mBrightnessSlide.setHSV(mHSV);
                    mBrightnessSlide.postInvalidate();
                }
            }
        });

        mColorPicker.setOnTouchUpActionListener(new ColorPickerView.OnTouchActionUpListener() {
            @Override
            public void onTouchActionUp() {
                // The color is sent only when the finger lifts, not on each move.
                requestColor(Color.HSVToColor(mHSV));
            }
        });


        mBrightnessSlide.setOnSelectionChangeListener(new BrightnessSliderView.OnSelectionChangeListener() {
            @Override
            public void onSelectionChange() {
                if (isBulbOn()) {
                    float[] hsv = mBrightnessSlide.getHSV();
                    // mHSV is reassigned to the array the slider returns, not copied into, so
                    // later picker edits write into that array.
                    mHSV = hsv;
                    mColorPicker.postInvalidate();
                }
            }
        });

        mBrightnessSlide.setOnTouchActionUpListener(new BrightnessSliderView.OnTouchActionUpListener() {
            @Override
            public void onTouchActionUp() {
                requestColor(Color.HSVToColor(mHSV));
            }
        });

        mBulbSwitchGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while offline; the on/off direction comes from the last reported
                // switch state, not from the request just sent.
                if (isOnline()) {
                    // dim the switch until the next update restores it
                    mBulbSwitchGroup.setAlpha((float)0.3);
                    if (isBulbOn()) {
                        turnBulbOff();
                    } else {
                        turnBulbOn();
                    }
                }
            }
        });

        IPeripheral peripheral = null;

        // The title comes from the first peripheral, and is empty when there is none.
        if (!mPeripherals.isEmpty()) {
            peripheral = mPeripherals.get(0);
        }

        if (peripheral != null)
            getActivity().getActionBar().setTitle(peripheral.getName());
        else
            getActivity().getActionBar().setTitle("");

        // Applies the current bulb state before the view is returned.
        updateState();
        
        return mView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // set back parent name and navigation
        getActivity().getActionBar().setTitle(mParentName);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        super.onPeripheralUpdate(peripheral);

        Log.d(TAG, "onPeripheralUpdate "+peripheral);
        updateState();
    }
    
    private void updateState() {

        Log.d(TAG, "updateState");

        // Switch opacity reflects only the online state; this also undoes the dimming set by a
        // tap.
        if (isOnline()) {
            mBulbSwitchGroup.setAlpha((float)1);
        } else {
            mBulbSwitchGroup.setAlpha((float)0.3);
        }

        // The controls stay disabled while offline or off, even if the color feature reports a
        // color.
        if (isOnline() && isBulbOn()) {
            mColorPicker.setEnabled(true);
            mBrightnessSlide.setEnabled(true);
        } else {
            mColorPicker.setEnabled(false);
            mBrightnessSlide.setEnabled(false);
        }

        Log.d(TAG, "getColorFeature()="+getColorFeature());

        if (getColorFeature() != null) {

            Log.d(TAG, "getColorFeature().getColor()="+getColorFeature().getColor());

            if (getColorFeature().getColor() != null)
                Log.d(TAG, "getColorFeature().getColor().getValue()="+String.format("0x%x", getColorFeature().getColor().getValue()));
            
            if (getColorFeature() != null && getColorFeature().getColor() != null) {
                int color = getColorFeature().getColor().getValue() - 0x01000000;
                Log.d(TAG, "color="+String.format("0x%x", color));
                // colorToHSV reads only the red, green and blue bytes of the value.
                Color.colorToHSV(color,mHSV);
                // The background keeps hue and saturation at full value. For example, a bulb at
                // HSV (120, 1, 0.2) gives a background of (120, 1, 1), pure green, whatever the
                // brightness.
                mHSVbackground[0] = mHSV[0];
                mHSVbackground[1] = mHSV[1];
                mHSVbackground[2] = (float)1.0;
                int backgroundColor = Color.HSVToColor(mHSVbackground);
                setBackgroundColor(backgroundColor);
                mColorPicker.setHSVForPointerPosition(mHSVbackground);
                mBrightnessSlide.setHSV(mHSV);
            }

        }

        // Contrast follows mHSVbackground, whose value is always 1, so it depends only on hue and
        // saturation.
        setBulbIconBlackOrWhite();
        setBulbStateBlackOrWhite();
        
        if (isBulbOn()) {
            mBulbImage.setImageResource(R.drawable.peripheral_icon_light_indicator_on);
            mTextBulbState.setText(R.string.text_colorbulb_on);
        } else {
            mBulbImage.setImageResource(R.drawable.peripheral_icon_light_indicator_off);
            mTextBulbState.setText(R.string.text_colorbulb_off);
        }
        mBrightnessSlide.postInvalidate();
        mColorPicker.postInvalidate();
    }

    private void turnBulbOn() {
        getSwitchFeature().requestState(true);
    }

    private void turnBulbOff() {
        getSwitchFeature().requestState(false);
    }


    /**
     * 0xFF000000 is raised to 0xFF000001, which sets the blue byte to 1.
     */
    private void requestColor(int color) {
        if (color == 0xFF000000) { // we avoid sending black that will turn the bulb off
            color++;
        }
        getColorFeature().requestColor(color);
    }


    /**
     * The first call shows bg1 at once. After that, each call paints the hidden view and animates
     * only bg2's alpha: state 1 colors bg2 and fades it in, and state 2 colors bg1 and fades bg2
     * out.
     */
    private void setBackgroundColor(int color) {
        if (whichBgDisplayed == 0) {
            mBgView1.setBackgroundColor(color);
            mBgView1.setAlpha(1);
            mBgView2.setAlpha(0);
            whichBgDisplayed = 1;
        } else if (whichBgDisplayed == 1) {
            mBgView2.setBackgroundColor(color);
            mBgView2.animate().alpha(1);
            whichBgDisplayed = 2;
        } else if (whichBgDisplayed == 2) {
            mBgView1.setBackgroundColor(color);
            mBgView2.animate().alpha(0);
            whichBgDisplayed = 1;
        }

    }

    /**
     * The first call loads both features from the first peripheral together. Later calls reuse
     * them, but still throw if either is null.
     */
    private ISwitchFeature getSwitchFeature() {

        if (mSwitchFeature == null) {
            mColorFeature = (IRgbColorFeature) mPeripherals.get(0).getFeature(FeatureType.RGBCOLOR);
            mSwitchFeature = (ISwitchFeature) mPeripherals.get(0).getFeature(FeatureType.SWITCH);

            Log.d(TAG, "mColorFeature="+mColorFeature);
            Log.d(TAG, "mSwitchFeature="+mSwitchFeature);
        }

        if (mSwitchFeature == null) {
            throw new IllegalStateException("mSwitchFeature should never be null!");
        }

        if (mColorFeature == null) {
            throw new IllegalStateException("mColorFeature should never be null!");
        }

        return mSwitchFeature;
    }

    /**
     * Unlike getSwitchFeature, this may return null; updateState checks for that before use.
     */
    private IRgbColorFeature getColorFeature() {
        if (mColorFeature == null) {
            mColorFeature = (IRgbColorFeature) mPeripherals.get(0).getFeature(FeatureType.RGBCOLOR);
            Log.d(TAG, "mColorFeature="+mColorFeature);
        }

        return mColorFeature;
    }

    /**
     * A null switch state is treated as off.
     */
    private boolean isBulbOn() {
        boolean bulbOn = false;
        TimedBool state = getSwitchFeature().getState();        
        if ((state != null)) {
            bulbOn = getSwitchFeature().getState().getValue();
        } else {
            Log.d(TAG, "switchFeature state is null, we guess bulb off in that case");
        }

        return bulbOn;
    }



    private void setBulbIconBlackOrWhite() {
        if (UIUtils.isBright(mHSVbackground)) {
            // With a multiply of 0 the icon's own color is dropped; the add value then sets it to
            // black or white, and LightingColorFilter leaves alpha unchanged.
            mBulbImage.setColorFilter(new LightingColorFilter(0x00000000, 0x00000000)); // make black
        } else {
            mBulbImage.setColorFilter(new LightingColorFilter(0x00000000, 0x00FFFFFF));   // make white
        }
    }

    private void setBulbStateBlackOrWhite() {
        if (UIUtils.isBright(mHSVbackground)) {
            mTextBulbState.setTextColor(0xff000000); // make black

            mTextColor.setTextColor(0xff000000); // make black
            mTextBrightness.setTextColor(0xff000000); // make black
        } else {
            mTextBulbState.setTextColor(0xffffffff); // make white

            mTextColor.setTextColor(0xffffffff); // make white
            mTextBrightness.setTextColor(0xffffffff); // make white
        }
    }

    /**
     * Online requires the first peripheral to have a status and for that status to be ONLINE.
     */
    private boolean isOnline() {
        return mPeripherals.get(0).hasStatus() && (mPeripherals.get(0).getStatus() == IPeripheral.Status.ONLINE);
    }


}
