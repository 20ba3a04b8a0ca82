/*
 * Shows up to four switch actuators as buttons in one tile, each with an on/off icon and a name,
 * and toggles the matching switch when its button is tapped. The three static ViewLists map slot
 * index i to the i-th button, image and text id, so peripheral i always drives slot i.
 * onCreateView wires listeners on the used slots, blanks the unused ones and registers for
 * peripheral updates. onViewGetsVisible redraws icons, names, dimming and offline backgrounds, and
 * runs after each update. mIsOnline is written by both and gates taps and touch feedback per slot.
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
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiSwitchPeripheralUi extends BaseItemUi implements View.OnTouchListener, PeripheralUpdateListener {

    public static final String TAG = "MultiSwitchPeripheralUi";
    
    /**
     * Four ids per list, matching the constructor's limit of four peripherals. The order must
     * agree across all three lists.
     */
    private static final ViewList BUTTONS = new ViewList(R.id.msv_button_1, R.id.msv_button_2, R.id.msv_button_3, R.id.msv_button_4);
    private static final ViewList IMAGES = new ViewList(R.id.msv_image_1, R.id.msv_image_2, R.id.msv_image_3, R.id.msv_image_4);
    private static final ViewList TEXTS = new ViewList(R.id.msv_text_1, R.id.msv_text_2, R.id.msv_text_3, R.id.msv_text_4);

    private View mView;
    private View[] mButtons;
    private ImageView[] mImages;
    private TextView[] mTexts;
    private ImageView mToggleButton;
    private BatteryIndicatorManager mBatteryIndicatorManager;
    /**
     * Online flag per slot, starting true for all four. Only indices below the peripheral count
     * are ever updated. onClick and onTouch read it to ignore offline switches.
     */
    private List<Boolean> mIsOnline = Lists.newArrayList(true,true,true,true);
 
    /* peripherals managed by this UI item */
    private final List<IPeripheral> mPeripherals;
    private final int mBackgroundColorOnline;
    private final int mBackgroundColorOffline;

    /**
     * Constructor.
     */
    private MultiSwitchPeripheralUi(Context context, UiElement element, ArrayList<IPeripheral> peripherals) {
        super(context, element);
        
        mPeripherals = peripherals;
        int pSize = mPeripherals.size();
        Preconditions.checkArgument(pSize > 0 && pSize <= 4, "Only 1..4 peripherals allowed. Requested %d", pSize);

        mBackgroundColorOnline = context.getResources().getColor(getBackgroundColorResId());
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, .4f);
    }
    
    public MultiSwitchPeripheralUi(Context context, UiElement element, Collection<IPeripheral> peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }
    
    public MultiSwitchPeripheralUi(Context context, UiElement element, IPeripheral... peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }

    public int getBackgroundColorResId() {
        return R.color.ui_switch_background_online;
    }


    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        mView = inflater.inflate(R.layout.view_multi_switch, container, false);
        
        mBatteryIndicatorManager = new BatteryIndicatorManager(mView, mPeripherals);

        mButtons = BUTTONS.findViews(mView, View.class);

        mImages = IMAGES.findViews(mView, ImageView.class);
        mTexts =  TEXTS.findViews(mView, TextView.class);
        for (int i = 0; i < mPeripherals.size(); i++) {
            // Only used slots get listeners. Clicks are handled in onClick and press feedback in
            // onTouch.
            mButtons[i].setOnClickListener(this);
            mButtons[i].setOnTouchListener(this);
            
            // Forwards a long press to the whole tile so the tile's long-click behaviour also
            // works over a button. The press is consumed, so the button's click does not follow.
            mButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    mView.performLongClick();
                    return true;
                }
            });
            
            // Online means a known status equal to ONLINE. Offline icons are drawn at 30% opacity
            // and their taps are ignored.
            if(mPeripherals.get(i).hasStatus() && mPeripherals.get(i).getStatus() == IPeripheral.Status.ONLINE) {
                mIsOnline.set(i, true);
                mImages[i].setAlpha(1f);
            } else {
                mIsOnline.set(i, false);
                mImages[i].setAlpha(0.3f);                
            }
        }

        // Clear icon and title for unused buttons.
        for (int i = mPeripherals.size(); i < mImages.length; i++) {
            mImages[i].setImageBitmap(null);
            mTexts[i].setText("");
        }
        
        mToggleButton = (ImageView)mView.findViewById(R.id.msv_toggle_button);
        // The toggle button shares onClick with the slot buttons.
        mToggleButton.setOnClickListener(this);

        View coloredBackground = mView.findViewById(R.id.coloredbackground);
        coloredBackground.setBackgroundColor(mBackgroundColorOnline);

        for(IPeripheral periph : mPeripherals) {
            periph.registerPeripheralUpdateListener(this);
        }
        setCreatedView(mView);

        return mView;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        for(IPeripheral periph : mPeripherals) {
            periph.unregisterPeripheralUpdateListener(this);
        }
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        // Updates from peripherals that are not in this tile are ignored. For a known peripheral,
        // every slot is redrawn.
        int idx = mPeripherals.indexOf(peripheral);
        if(idx != -1) {
            updateBackgroundColor(idx);
            onViewGetsVisible(this.getContext());
        }
    }
    
    /**
     * Maps the switch state to an icon. A missing switch feature or an unknown state shows the off
     * icon.
     */
    private int getStateRes(IPeripheral peripheral) {
        ISwitchFeature switchFeature = (ISwitchFeature) peripheral.getFeature(FeatureType.SWITCH);
        TimedBool timedState = null;
        if(switchFeature != null) {
            timedState = switchFeature.getState();
        }
        boolean state = false;
        if(timedState != null) {
            state = timedState.getValue();
        }
        return state ? R.drawable.ic_action_actuator_on : R.drawable.ic_action_actuator_off;
    }

    private void updateBackgroundColor(int idx) {
        IPeripheral peripheral = mPeripherals.get(idx);
        boolean online = peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE;
        // Colour 0 is fully transparent, so an online button shows the tile's coloured background,
        // while an offline one gets the desaturated colour.
        mButtons[idx].setBackgroundColor(online ? 0 : mBackgroundColorOffline);
    }


    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();

        for (int n = 0; n < mPeripherals.size(); n++) {
            IPeripheral peripheral = mPeripherals.get(n);
            mImages[n].setImageResource(getStateRes(peripheral));
            mImages[n].setAlpha(1f);
            mTexts[n].setText(peripheral.getName());
            // Each refresh sets alpha from online status alone, which also clears any dimming left
            // by an earlier tap.
            if(mPeripherals.get(n).hasStatus() && mPeripherals.get(n).getStatus() == IPeripheral.Status.ONLINE) {
                mIsOnline.set(n, true);
                mImages[n].setAlpha(1f);
            } else {
                mIsOnline.set(n, false);
                mImages[n].setAlpha(0.3f);                
            }
            updateBackgroundColor(n);
        }
    }

    
    /**
     * Requests the opposite of the last known state. If the feature or its state is missing,
     * nothing is requested.
     */
    private void toggleSwitch(int idx) {
        ISwitchFeature switchFeature = (ISwitchFeature) mPeripherals.get(idx).getFeature(FeatureType.SWITCH);
        TimedBool timedBool = switchFeature != null ? switchFeature.getState() : null;
        if(timedBool != null) {
            boolean state = timedBool.getValue();
            switchFeature.requestState(!state);
        }
    }

    @Override
    public void onClick(View v) {
        int buttonIdx = BUTTONS.indexOf(v);
        // A negative index means the view is not one of the four buttons, e.g. the toggle button;
        // that click goes to onClickView instead of a switch.
        if (buttonIdx < 0) {
            onClickView();
        } else if(mIsOnline.get(buttonIdx)) {
            // The icon is dimmed as tap feedback and stays dimmed until the next
            // onViewGetsVisible.
            if (buttonIdx < mImages.length) mImages[buttonIdx].setAlpha(.3f);
            toggleSwitch(buttonIdx);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int buttonIdx = BUTTONS.indexOf(v);
        if (buttonIdx >= 0 && buttonIdx < mImages.length) {
            if(mIsOnline.get(buttonIdx)) {
                // Dims on press and restores only on cancel. A release keeps the dim so the
                // click's feedback carries on. Returning false lets the click and long-click
                // listeners still run.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mImages[buttonIdx].setAlpha(.3f);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mImages[buttonIdx].setAlpha(1f);
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        BaseFullScreenItemUi fullscreenItem = new MultiSwitchFullScreenItemUi();
        
        Bundle args = new Bundle();
        args.putInt("bgcolor_online", mBackgroundColorOnline);
        args.putInt("bgcolor_offline", mBackgroundColorOffline);

        // Uids follow the peripheral order, so the full-screen view receives the slots in the same
        // order.
        String[] uids = new String[mPeripherals.size()];
        for(int n=0; n < mPeripherals.size(); n++) {
          uids[n] = mPeripherals.get(n).getUid();
        }
        args.putStringArray("periph_uid_array", uids);
        args.putLong("ui_element_id", getUiElement().getId());
        fullscreenItem.setArguments(args);

        return fullscreenItem;
    }
    
}
