package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.DateFormatUtils;

import java.util.Date;

/**
 * Item view for presence sensors showing the motion state, the last event time
 * and the peripheral name.
 * On tap, opens a full screen.
 */
public class PresencePeripheralUi extends PeripheralItemUi {
	
	/** Battery indicator manager to tell if peripheral is battery powered or not and allow you to
	 * track its battery life
	 */
	private BatteryIndicatorManager mBatteryIndicatorManager;
	
	/** The motion state text displayed */
    private TextView mStateTxt;
    /** The last event text displayed */
    private TextView mLastEventTxt;
    /** The peripheral's name text displayed */
    private TextView mPeripheralNameTxt;
    

    /**
     * Read once at construction and may be null; onViewGetsVisible checks it before use.
     */
    private final IPresenceFeature mPresenceFeature;

    public PresencePeripheralUi (Context ctx, UiElement uiElement, IPeripheral peripheral) {
        super(ctx, uiElement, peripheral);
        mPresenceFeature = (IPresenceFeature)peripheral.getFeature(FeatureType.PRESENCE);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.peripheral_presence_bkg_color;
    }

    
    
    @Override
    protected void onViewGetsVisible(Context ctx) {

    	// Relies on onCreateView having created the manager.
    	mBatteryIndicatorManager.updateState();

        if (mPresenceFeature != null && mPresenceFeature.hasState()) {
            TimedBool state = mPresenceFeature.getState();

            if (state.getValue()) {
                // DETECTED.
                mStateTxt.setText(R.string.peripheral_state_motion_detected);
                // Only on detection and gateway connected the indicator blinks.
                if (mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE) {
                    // Blinks only while motion is detected and the peripheral is online. Every
                    // other path stops the animation so a blink from an earlier state does not
                    // linger.
                    blinkInfinite(mStateTxt);
                } else {
                    stopAnimation(mStateTxt);
                }
            } else {
                // NO DETECTION.
                stopAnimation(mStateTxt);
                mStateTxt.setText(R.string.peripheral_state_no_motion_detected);
            }

            String strWhen = null;
            final long timeInMs = state.getTimeInMs();
            // A time of 0 or less means no event time is known, so "unavailable" is shown instead
            // of a date.
            if (timeInMs > 0) {
                final Date date = state.getTime();
                final String dateStr = DateFormatUtils.smarterDate(date, ctx);
                strWhen = ctx.getString(R.string.last_event, dateStr);
            } else {
                strWhen = ctx.getString(R.string.peripheral_state_unavailable);
            }
            mLastEventTxt.setText(strWhen);
        } else { // show that the state can't be retrieved.
            mStateTxt.setText(R.string.peripheral_state_unavailable);
            stopAnimation(mStateTxt);
            mLastEventTxt.setText("-");
        }
        // Refreshed on each display so a rename shows up.
        mPeripheralNameTxt.setText(mPeripheral.getName());
    }

	@Override
	protected View onCreateView(Context ctx, LayoutInflater inflater, ViewGroup container) {
		 // retrieve sub view items so as to fill them with battery indicator and text
        View view = inflater.inflate(R.layout.peripheral_ui_presence, container, false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(view,getPeripheral());
        mStateTxt = (TextView)view.findViewById(R.id.peripheral_state_txt);
        mLastEventTxt = (TextView)view.findViewById(R.id.last_event_txt);
        mPeripheralNameTxt = (TextView)view.findViewById(R.id.peripheral_name);
        
        setBackgroundColorView(view.findViewById(R.id.infos_area));
        
        setCreatedView(view);
        return view;
	}
	
    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
    	// created on tap. This object manages the screen displayed on tap.
        return prepareFullScreenItemUi(new PresenceFullScreenItemUi());
    }
    
}
