/*
 * Shows the temperatures of up to four sensors in one tile, one cell per peripheral. Each cell
 * holds the value split into main and decimal parts plus the peripheral name. The static ViewLists
 * map cell index i to its views, so peripheral i fills cell i. onCreateView wires the used cells
 * and hides the unused ones, and update callbacks re-run onViewGetsVisible. A tap records the cell
 * index in mClickPosition so that createFullscreenFragment opens the full-screen weather view for
 * that one peripheral.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ITemperatureFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiWeatherPeripheralUi extends BaseItemUi implements PeripheralUpdateListener {

    public static final String TAG = "MultiWeatherPeripheralUi";
    
    private static final ViewList ITEMS = new ViewList(R.id.mwp_item_1, R.id.mwp_item_2, R.id.mwp_item_3, R.id.mwp_item_4);
    private static final ViewList TEMPERATURE_MAINS = new ViewList(R.id.mwp_temperature_main_1, R.id.mwp_temperature_main_2,
            R.id.mwp_temperature_main_3, R.id.mwp_temperature_main_4);
    private static final ViewList TEMPERATURE_DECIMALS = new ViewList(R.id.mwp_temperature_decimals_1, R.id.mwp_temperature_decimals_2,
            R.id.mwp_temperature_decimals_3, R.id.mwp_temperature_decimals_4);
    private static final ViewList GROUPS = new ViewList(R.id.mwp_group_1, R.id.mwp_group_2, R.id.mwp_group_3, R.id.mwp_group_4);

    private View mView;
    private View[] mItems;
    private TextView[] mTemperatureMains;
    private TextView[] mTemperatureDecimals;
    private TextView[] mGroups;
    private BatteryIndicatorManager mBatteryIndicatorManager;
    /**
     * Index of the last tapped cell, -1 until a cell is tapped. Only createFullscreenFragment
     * reads it.
     */
    private int mClickPosition = -1;

    /* peripherals managed by this UI item */
    private final List<IPeripheral> mPeripherals;
    private final int mBackgroundColorOnline;
    private final int mBackgroundColorOffline;

    /**
     * Constructor.
     */
    private MultiWeatherPeripheralUi(Context context, UiElement element, ArrayList<IPeripheral> peripherals) {
        super(context, element);
        
        mPeripherals = peripherals;
        int pSize = mPeripherals.size();
        Preconditions.checkArgument(pSize > 0 && pSize <= 4, "Only 1..4 peripherals allowed. Requested %d", pSize);

        mBackgroundColorOnline = context.getResources().getColor(getBackgroundColorResId());
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, .4f);

        // Sets up WeatherPeripheralUi's temperature formatting, through its static method, before
        // any call to setTemperatureDisplay.
        WeatherPeripheralUi.initTemperatureFormatter(1);
    }
    
    public MultiWeatherPeripheralUi(Context context, UiElement element, Collection<IPeripheral> peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }
    
    public MultiWeatherPeripheralUi(Context context, UiElement element, IPeripheral... peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }

    public int getBackgroundColorResId() {
        return R.color.ui_weather_background_online;
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        mView = inflater.inflate(R.layout.view_multi_weather, container, false);
        
        mBatteryIndicatorManager = new BatteryIndicatorManager(mView, mPeripherals);

        mItems = ITEMS.findViews(mView, View.class);
        mTemperatureMains = TEMPERATURE_MAINS.findViews(mView, TextView.class);
        mTemperatureDecimals = TEMPERATURE_DECIMALS.findViews(mView, TextView.class);
        mGroups = GROUPS.findViews(mView, TextView.class);
        for (int i = 0; i < mPeripherals.size(); i++) {
            // Only used cells get listeners, so in onClick ITEMS.indexOf sees only indices below
            // the peripheral count.
            mItems[i].setOnClickListener(this);
            
            // A long press on a cell is forwarded to the whole tile and consumed, so the tile's
            // long-click action works over a cell and no click follows.
            mItems[i].setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    mView.performLongClick();
                    return true;
                }
            });
        }

        // Hide cells that are unused.
        for (int i = mPeripherals.size(); i < mTemperatureMains.length; i++) {
            mItems[i].setVisibility(View.INVISIBLE);
        }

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
        int idx = mPeripherals.indexOf(peripheral);
        // Updates from peripherals that are not in this tile are ignored. For a known peripheral,
        // every cell is redrawn.
        if(idx != -1) {
            updateBackgroundColor(idx);
            onViewGetsVisible(this.getContext());
        }
    }

    private void updateBackgroundColor(int idx) {
        IPeripheral peripheral = mPeripherals.get(idx);
        boolean online = peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE;
        // Colour 0 is fully transparent, so an online cell shows the tile background, while an
        // offline one gets the desaturated colour.
        mItems[idx].setBackgroundColor(online ? 0 : mBackgroundColorOffline);
    }


    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();

        for (int n = 0; n < mPeripherals.size(); n++) {
            IPeripheral peripheral = mPeripherals.get(n);
            ITemperatureFeature temperatureFeature = (ITemperatureFeature) peripheral.getFeature(FeatureType.TEMPERATURE);
            // The unit is read from Preferences on each refresh, so a unit change shows on the
            // next update.
            double temperature = temperatureFeature.getValue(Preferences.getTemperatureUnit(context));
            WeatherPeripheralUi.setTemperatureDisplay(temperature, mTemperatureMains[n], mTemperatureDecimals[n]);
            mGroups[n].setText(peripheral.getName());

            updateBackgroundColor(n);
        }
    }

    @Override
    public void onClick(View v) {
        mClickPosition = ITEMS.indexOf(v);
        // Only a tap on a used cell opens the full-screen view. The recorded position stays for
        // createFullscreenFragment.
        if (mClickPosition >= 0 && mClickPosition < mPeripherals.size()) {
            onClickView();
        }
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        BaseFullScreenItemUi fullscreenItem = new WeatherFullScreenItemUi();
        
        Bundle args = new Bundle();
        args.putInt("bgcolor_online", mBackgroundColorOnline);
        args.putInt("bgcolor_offline", mBackgroundColorOffline);
        String uid;
        // Without a recorded tap the first peripheral is shown. Only one uid is passed, under
        // periph_uid, unlike the uid array of the switch and presence tiles.
        if(mClickPosition == -1) {
          uid = mPeripherals.get(0).getUid();
        } else {
          uid = mPeripherals.get(mClickPosition).getUid();
        }
        args.putString("periph_uid", uid);
        args.putLong("ui_element_id", getUiElement().getId());
        fullscreenItem.setArguments(args);

        return fullscreenItem;
    }
    
}
