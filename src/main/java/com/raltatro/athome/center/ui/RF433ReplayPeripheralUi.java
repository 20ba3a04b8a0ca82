/*
 * Tile for an RF433 replay peripheral, laid out either as a plug or as a shutter. The background
 * view receives every touch; the touch's x position relative to the view picks the left (on/up) or
 * right (off/down) half, that half is veiled while pressed, and each event is passed to a gesture
 * detector. A single tap sends sendRf(0) for the left half or sendRf(1) for the right, and a long
 * press performs the tile's long click. onCreate must run before any touch arrives, because it
 * creates the detector.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRf433ReplayFeature;
import com.raltatro.athome.center.model.UiElement;

public class RF433ReplayPeripheralUi extends PeripheralItemUi {

    private GestureDetector mGestureDetector;

    private View mOnButton;
    private View mOffButton;
    private View mBackground;
    private TextView mPeripheralNameTxt;

    /**
     * Written on every touch event and read in onSingleTapUp, so a tap acts on the half under the
     * latest event.
     */
    private boolean mIsTapLeftSide;

    /**
     * ARGB values: fully transparent, and white with alpha 0x40 for the pressed veil.
     */
    private static final int NO_VEIL = 0x00000000;
    private static final int WHITE_VEIL = 0x40FFFFFF;

    public RF433ReplayPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
        super(context, uiElement, peripheral);
    }

    @Override
    public int getBackgroundColorResId() {
        // Only plug and shutter types are supported; any other type throws.
        switch (mPeripheral.getType()) {
        case RF433_PLUG:
            return R.color.ui_peripherial_default_bg_normal;
        case RF433_SHUTTER:
            return R.color.ui_peripherial_default_bg_shutter;
        default:
            throw new IllegalArgumentException("Unknown rf433 peripheral type");
        }

    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        mGestureDetector = new GestureDetector(this.mContext, mGestureListener);
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        inflater.inflate(R.layout.ui_peripherial_default_switch_tile, root, false);
        View view;
        // Each layout's two buttons are mapped to the on and off fields, which the touch listener
        // veils; any other type throws.
        switch (mPeripheral.getType()) {
        case RF433_PLUG:
            view = inflater.inflate(R.layout.ui_peripherial_default_switch_tile, root, false);
            mOnButton = view.findViewById(R.id.second_button);
            mOffButton = view.findViewById(R.id.third_button);
            break;
        case RF433_SHUTTER:
            view = inflater.inflate(R.layout.ui_peripherial_default_shutter_tile, root, false);
            mOnButton = view.findViewById(R.id.up_button);
            mOffButton = view.findViewById(R.id.down_button);
            break;
        default:
            throw new IllegalArgumentException("Unknown rf433 peripheral type");
        }

        // The background button takes all touches for the tile, and the view tag exposes the same
        // listener.
        mBackground = view.findViewById(R.id.first_button);
        mBackground.setOnTouchListener(mOnTouchListener);
        mBackground.setTag(R.id.base_ui_on_touch_listener, mOnTouchListener); // exposes the touch listener through the view tag
        mPeripheralNameTxt = (TextView) view.findViewById(R.id.txt_peripherial_name);

        setBackgroundColorView(view.findViewById(R.id.peripherial_background));

        setCreatedView(view);
        return view;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mPeripheralNameTxt.setText(mPeripheral.getName());
    }

    @Override
    public void onClick(View v) {
        // no op
    }

    private void clickOn() {
        // Sends only when the peripheral has an RF433 replay feature of the expected interface;
        // otherwise the tap does nothing.
        IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
        if (feature != null && feature instanceof IRf433ReplayFeature) {
            ((IRf433ReplayFeature)feature).sendRf(0);
        }
    }

    private void clickOff() {
        IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
        if (feature != null && feature instanceof IRf433ReplayFeature) {
            ((IRf433ReplayFeature)feature).sendRf(1);
        }
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // left button? or right?
            int positions[] = new int[2];
            v.getLocationOnScreen(positions);
            // Example: a view at screen x 100 that is 300 wide, touched at raw x 220, gives an
            // offset of 120, which is below 150, so the tap lands on the left half.
            mIsTapLeftSide = (event.getRawX() - positions[0]) < v.getWidth()/2;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mIsTapLeftSide) {
                    mOnButton.setBackgroundColor(WHITE_VEIL);
                } else {
                    mOffButton.setBackgroundColor(WHITE_VEIL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOnButton.setBackgroundColor(NO_VEIL);
                mOffButton.setBackgroundColor(NO_VEIL);
                break;
            }

            // call gesture detector anyway
            mGestureDetector.onTouchEvent(event);

            return true; // consume
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The side comes from the final up event, so a finger that slides across the middle
            // picks the half where it lifts.
            if (mIsTapLeftSide) {
                clickOn();
            } else {
                clickOff();
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // perform long click on the whole tile
            onLongClick(mBackground);
            // reset the pressed button veil
            mOnButton.setBackgroundColor(NO_VEIL);
            mOffButton.setBackgroundColor(NO_VEIL);
        }
    };

}
