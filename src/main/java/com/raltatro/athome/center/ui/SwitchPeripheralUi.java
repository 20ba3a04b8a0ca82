/*
 * A dashboard tile for a peripheral with a switch feature and a power feature. onCreateView
 * inflates the layout, wires the power button to onClickView and the press-feedback touch listener
 * to the clickable background, and sets the first online dimming. onViewGetsVisible then refreshes
 * the name, the battery, the on/off image and the power reading. mIsOnline is shared by the
 * refresh, the touch listener and onClick, so taps only react while the peripheral last reported
 * ONLINE. A click dims the image and asks the switch feature for the opposite of its current
 * state, and createFullscreenFragment opens the full-screen view in SWITCH display mode.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity;

public class SwitchPeripheralUi extends PeripheralItemUi {
    /**
     * ALPHA_DIMMED marks both a pressed image and an offline peripheral; ALPHA_REGULAR marks the
     * idle online state.
     */
    public static final float ALPHA_DIMMED = 0.3f;
    public static final float ALPHA_REGULAR = 1.0f;

    private BatteryIndicatorManager mBatteryIndicatorManager;

    /**
     * Starts true but is overwritten in onCreateView from the peripheral status; the touch
     * listener and onClick both read it.
     */
    private boolean mIsOnline = true;

    private TextView mPeripheralName;
    private ImageView mBulbImage;
    private TextView mValue;
    private View mValueUnit;

    /**
     * Gives press feedback only while online: ACTION_DOWN dims the image and ACTION_CANCEL
     * restores it. Other actions, including ACTION_UP, leave the alpha as it is.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsOnline) {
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
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs after the feedback.
            return false;
        }
    };

    public SwitchPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
        super(context, uiElement, peripheral);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.color_stroboscope;
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        View result = inflater.inflate(R.layout.smart_plug_peripheral_item_layout, root, false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(result, getPeripheral());

        final View smartPlugPowerButtons = result.findViewById(R.id.plugPowerButton);
        smartPlugPowerButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickView();
            }
        });

        final View background = result.findViewById(R.id.clickablePeripheral);
        background.setOnTouchListener(mOnTouchListener);
        // The same listener is also stored as a tag under touch_listener_tag, so it can be read
        // back from the view with getTag.
        background.setTag(R.id.touch_listener_tag, mOnTouchListener);

        mPeripheralName = (TextView) result.findViewById(R.id.peripheralnametxt);
        mBulbImage = (ImageView) result.findViewById(R.id.light_bulb_light);

        mValue = (TextView) result.findViewById(R.id.smartPlugPeripheralValue);
        mValueUnit = result.findViewById(R.id.smartPlugPeripheralValueUnit);

        setBackgroundColorView(result.findViewById(R.id.peripheralColorLayer));

        // A peripheral that has no status or is not ONLINE starts dimmed with mIsOnline false, so
        // taps are ignored until a refresh reports ONLINE.
        if (mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE) {
            mIsOnline = true;
            mBulbImage.setAlpha(ALPHA_REGULAR);
        } else {
            mIsOnline = false;
            mBulbImage.setAlpha(ALPHA_DIMMED);
        }

        setCreatedView(result);
        return result;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();

        mPeripheralName.setText(mPeripheral.getName());

        // The cast assumes the peripheral exposes a SWITCH feature; a state can still be null when
        // no value is known yet.
        final ISwitchFeature switchFeature = (ISwitchFeature)mPeripheral.getFeature(FeatureType.SWITCH);
        TimedBool switchState = switchFeature.getState();

        // With no known state the image keeps its current drawable and only the power reading is
        // hidden.
        if (switchState != null) {
            mBulbImage.setAlpha(ALPHA_REGULAR);

            boolean isPlugOn = switchState.getValue();

            // mIsOnline is refreshed here from the current status before it is used.
            mIsOnline = mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE;
            // The wattage is shown only when the plug is both on and online. For example, a plug
            // whose last state is on but which is offline gets the off image and a hidden value.
            if (isPlugOn && mIsOnline) {
                mBulbImage.setImageResource(R.drawable.btn_smart_plug_power_on_off_on);

                // Power is read only in this branch, so the cast assumes a POWER feature only on
                // peripherals that are switched on.
                IPowerFeature powerFeature = (IPowerFeature) mPeripheral.getFeature(FeatureType.POWER);
                mValue.setText(powerFeature.getFormattedValue(false));
                mValue.setVisibility(View.VISIBLE);
                mValueUnit.setVisibility(View.VISIBLE);
            } else {
                mBulbImage.setImageResource(R.drawable.btn_smart_plug_power_off_on_off);
                mValue.setVisibility(View.INVISIBLE);
                mValueUnit.setVisibility(View.INVISIBLE);
            }
        } else {
            mValue.setVisibility(View.INVISIBLE);
            mValueUnit.setVisibility(View.INVISIBLE);
        }

        // Runs after the branch above has set the alpha to regular, so an offline peripheral
        // always ends up dimmed, even when its switch state is known.
        if (mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE) {
            mIsOnline = true;
            mBulbImage.setAlpha(ALPHA_REGULAR);
        } else {
            mIsOnline = false;
            mBulbImage.setAlpha(ALPHA_DIMMED);
        }
    }

    @Override
    public void onClick(View v) {
        // Offline taps do nothing. The dimming is visual feedback, and the next onViewGetsVisible
        // sets the alpha back to regular while the peripheral is online.
        if (mIsOnline) {
            mBulbImage.setAlpha(ALPHA_DIMMED);
            toggleSwitch();
        }
    }

    /**
     * Requests the inverse of the last known state. When no state is known there is nothing to
     * invert, so no request is sent.
     */
    protected void toggleSwitch() {
        ISwitchFeature switchFeature = (ISwitchFeature)mPeripheral.getFeature(FeatureType.SWITCH);
        TimedBool switchState = switchFeature.getState();
        if (switchState != null) {
            switchFeature.requestState(!switchState.getValue());
        }
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        SwitchFullScreenItemUi smartPlugFragment = new SwitchFullScreenItemUi();
        Bundle args = new Bundle();
        // The fragment gets the SWITCH display mode and the UI element id as arguments, and
        // prepareFullScreenItemUi finishes the setup.
        args.putSerializable("display_mode", ChooseSmartPlugDisplayModeWizardActivity.DisplayMode.SWITCH);
        args.putLong("element_id", getUiElement().getId());
        smartPlugFragment.setArguments(args);
        return prepareFullScreenItemUi(smartPlugFragment);
    }
}
