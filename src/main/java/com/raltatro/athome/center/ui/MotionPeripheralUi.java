/*
 * Shows a compact card for a motion peripheral with its name, battery state, detection state and
 * the time of its last event, and creates the full-screen page for it. onCreateView inflates the
 * card and looks up its views, and onViewGetsVisible fills them from the motion feature, so
 * onCreateView must run first.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IMotionFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.DateFormatUtils;

import java.util.Date;

/**
 * Motion peripheral UI.
 * Must have a Motion peripheral as input.
 */
public class MotionPeripheralUi extends PeripheralItemUi {

    private BatteryIndicatorManager mBatteryIndicatorManager;
    private TextView mStateTxt;
    private TextView mLastEventTxt;
    private TextView mPeripheralNameTxt;

    /**
     * Fetched once in the constructor; it may be null, which onViewGetsVisible checks.
     */
    private final IMotionFeature mMotionFeature;


    public MotionPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
        super(context, uiElement, peripheral);
        mMotionFeature = (IMotionFeature)peripheral.getFeature(FeatureType.MOTION);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.motion_backcolor;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        // Relies on the manager built in onCreateView.
        mBatteryIndicatorManager.updateState();
        if(mMotionFeature!=null && mMotionFeature.hasState()) {
            TimedBool state = mMotionFeature.getState();
            // A detected state makes the state text blink while the peripheral reports ONLINE, and
            // without a status or when offline the animation stops. A not-detected state stops any
            // blinking.
            if(state.getValue()) {
                mStateTxt.setText(R.string.status_lastevent_detected);
                if(mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE) {
                    blinkInfinite(mStateTxt);
                } else {
                    stopAnimation(mStateTxt);
                }
            }
            else {
                stopAnimation(mStateTxt);
                mStateTxt.setText(R.string.status_lastevent_notdetected);
            }
            String txt;
            // A time of 0 or less means the event time is unknown, so the not-available text
            // replaces the formatted date.
            if(state.getTimeInMs()>0) {
                Date d = state.getTime();
                String s = DateFormatUtils.smarterDate(d, context);
                txt = context.getString(R.string.peripheral_lastevent, s);

            } else {
                txt = context.getString(R.string.peripheral_lastevent_na);
            }
            mLastEventTxt.setText(txt);
        } else {
            // Without a feature or a state, the card shows the not-available text with no
            // animation and a dash for the last event.
            mStateTxt.setText(R.string.peripheral_lastevent_na);
            stopAnimation(mStateTxt);
            mLastEventTxt.setText("-");
        }
        
        mPeripheralNameTxt.setText(mPeripheral.getName());
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {

        // Inflates the layout that must contain the views status_txt, last_event, status_name and
        // thing_top_view looked up below.
        View v = inflater.inflate(R.layout.thing_motion, container,false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(v, getPeripheral());
        // init status topbar
        mStateTxt = (TextView) v.findViewById(R.id.status_txt);
        mLastEventTxt = (TextView) v.findViewById(R.id.last_event);
        mPeripheralNameTxt = (TextView) v.findViewById(R.id.status_name);
        setBackgroundColorView(v.findViewById(R.id.thing_top_view));

        // Gives the built view to the parent class.
        setCreatedView(v);

        return v;
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        // The new page is passed through prepareFullScreenItemUi before it is returned.
        return prepareFullScreenItemUi(new MotionFullScreenItemUi());
    }

}
