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
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataSource;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataType;
import com.raltatro.athome.center.ui.utils.PowerConsumptionUtils;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity;

import java.text.NumberFormat;

/**
 * Item tile for a smart plug. It shows live power, today's consumption and this month's
 * consumption, fed by two data sources that both call back into this object.
 */
public class PowerPeripheralUi extends PeripheralItemUi implements MultiScalePowerDataSource.MultiScalePowerDataSourceListener {

    /** Data sources */
    MultiScalePowerDataSource mTodayDataSource;
    MultiScalePowerDataSource mMonthDataSource;

    IPowerFeature mPowerFeature;

    private BatteryIndicatorManager mBatteryIndicatorManager;

    private TextView mLiveValue;
    private TextView mLiveUnit;
    private TextView mTodayValue;
    private TextView mMonthValue;
    private TextView mPeripheralName;

    /** To manage number format and decimals */
    NumberFormat mDisplayedNumbersFormat;

    /** last values, used to compute month consumption */
    private float mLastTodayConsumption = -1.f;
    /**
     * -1 means no value received yet. Every negative value is treated as missing when the today
     * and month texts are computed.
     */
    private float mLastThisMonthConsumption = -1.f;

    private static final String DEFAULT_VALUE_STRING = "-";

    public PowerPeripheralUi(Context ctx, UiElement uiElement, IPeripheral peripheral) {
        super(ctx, uiElement, peripheral);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.peripheral_power_bkg_color;
    }

    @Override
    protected View onCreateView(Context ctx, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.peripheral_ui_power, container, false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(view,getPeripheral());
        mPeripheralName = (TextView)view.findViewById(R.id.peripheral_name);
        mLiveValue = (TextView)view.findViewById(R.id.peripheral_live_value);
        mLiveUnit = (TextView)view.findViewById(R.id.peripheral_live_unit);
        mTodayValue = (TextView)view.findViewById(R.id.peripheral_today_value);
        mMonthValue = (TextView)view.findViewById(R.id.peripheral_month_value);

        setBackgroundColorView(view.findViewById(R.id.infos_area));
        mPowerFeature = (IPowerFeature)getPeripheral().getFeature(FeatureType.POWER);

        // We display today and month consumption with 1 decimal by default
        mDisplayedNumbersFormat = PowerConsumptionUtils.initNumbersFormatter(1);

        // By default we want no value (and don't show anything undesired)
        // this will be updated asynchronously by onDataSourceChanged
        mLiveValue.setText(DEFAULT_VALUE_STRING);
        mTodayValue.setText(DEFAULT_VALUE_STRING);


        // LAST_DAY history feeds today's value. Auto update keeps it refreshing until onDestroy
        // turns it off.
        mTodayDataSource = mPowerFeature.createMultiScalePowerDataSource();
        mTodayDataSource.requestDataType(MultiScalePowerDataType.LAST_DAY);
        mTodayDataSource.setAutoUpdate(true);
        mTodayDataSource.setListener(this);

        // Request last month datas
        mMonthValue.setText(DEFAULT_VALUE_STRING);

        // A second source, for LAST_MONTH history, with its own listener registration on this
        // object.
        mMonthDataSource = mPowerFeature.createMultiScalePowerDataSource();
        mMonthDataSource.requestDataType(MultiScalePowerDataType.LAST_MONTH);
        mMonthDataSource.setAutoUpdate(true);
        mMonthDataSource.setListener(this);

        setCreatedView(view);

        return view;
    }

    /**
     * Stops auto updates and detaches this listener so late callbacks no longer write into this
     * item's views. The null checks cover an item destroyed before onCreateView ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop updates
        if(mTodayDataSource != null) {
            mTodayDataSource.setAutoUpdate(false);
            mTodayDataSource.setListener((MultiScalePowerDataSource.MultiScalePowerDataSourceListener) null);
        }
        if(mMonthDataSource != null) {
            mMonthDataSource.setAutoUpdate(false);
            mMonthDataSource.setListener((MultiScalePowerDataSource.MultiScalePowerDataSourceListener) null);
        }
    }

    @Override
    protected void onViewGetsVisible(Context ctx) {
        // Update battery indicator in case it has changed
        mBatteryIndicatorManager.updateState();

        // update peripheral name if it has changed.
        mPeripheralName.setText(mPeripheral.getName());

        // Get peripheral state to know if it's ON/OFF and display the live power or
        // just "OFF".
        final ISwitchFeature switchFeature = (ISwitchFeature)mPeripheral.getFeature(FeatureType.SWITCH);
        // With no known switch state, the live value keeps whatever it showed before.
        TimedBool state = switchFeature.getState();
        if (state != null) {
            boolean online = mPeripheral.hasStatus() && mPeripheral.getStatus() == IPeripheral.Status.ONLINE;
            boolean switchState = state.getValue();

            if (online) {
                if (switchState){
                    IPowerFeature pf = (IPowerFeature) mPeripheral.getFeature(FeatureType.POWER);
                    mLiveValue.setText(pf.getFormattedValue(false));
                    mLiveUnit.setVisibility(View.VISIBLE);
                }else {
                    mLiveValue.setText(R.string.peripheral_state_off);
                    mLiveUnit.setVisibility(View.GONE);
                }
            } else {
                // Offline: the value is unknown, so show "-" but keep the unit visible.
                mLiveValue.setText(DEFAULT_VALUE_STRING);
                mLiveUnit.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public void onDataSourceChanged(MultiScalePowerDataSource dataSource) {
        // Extract from data source the latest consumption value.
        if(dataSource == mTodayDataSource){
            // only consumption since the start of today is taken into account
            long startTime = TimeFormat.getStartTimeOfDay(0);

            // A negative result means no usable data. In that case today's text keeps its previous
            // content.
            mLastTodayConsumption = PowerConsumptionUtils.getConsumption(dataSource,MultiScalePowerDataType.LAST_DAY, startTime);

            if (mLastTodayConsumption >= 0.0f) {
                // The formatter is shared with the month value, so the decimals must be set right
                // before each format call. Values of 100 and above get no decimals; lower values
                // get exactly one.
                if (mLastTodayConsumption >= 100.0f)
                    setDecimalNumberForNumbersFormat(0);
                else
                    setDecimalNumberForNumbersFormat(1);

                // Display today value.
                mTodayValue.setText(mDisplayedNumbersFormat.format(mLastTodayConsumption));
            }
        }

        // Both data sources are updating the
        // month consumption

        if(dataSource == mTodayDataSource || dataSource == mMonthDataSource){
            // Only the month source refreshes the stored month total. A today update recomputes
            // the month text from the last stored month total.
            if(dataSource == mMonthDataSource) {
                // only consumption since the start of this month is taken into account
                long startTime = TimeFormat.getStartTimeOfMonth();

                mLastThisMonthConsumption = PowerConsumptionUtils.getConsumption(dataSource,MultiScalePowerDataType.LAST_MONTH, startTime);
            }

            // --- Finally update month consumption
            // Month value (consumption computed by smart plug + today consumption).
            // The value computed by the smart plug is granular by days so it can't
            // be accurate if today has just started.
            // by default: use daily history aggregated value + today consumption.
            float monthValue = mLastThisMonthConsumption;
            // Today's value is divided by 1000 to match the month unit. Example: month 12.5 and
            // today 500 gives 13.0, shown as "13.0". If the month is unknown, today alone is used.
            // If both are unknown the result is -1 and the month text is left as is. Math.max
            // keeps a missing today (-1) from lowering a known month.
            if(mLastThisMonthConsumption < 0)
                monthValue = mLastTodayConsumption >= 0 ? mLastTodayConsumption / 1000.0f : -1.f;
            else
                monthValue = mLastThisMonthConsumption + Math.max (0.0f, mLastTodayConsumption / 1000.0f);


            if(monthValue >= 0) {
                if (monthValue >= 100.0f)
                    setDecimalNumberForNumbersFormat(0);
                else
                    setDecimalNumberForNumbersFormat(1);

                mMonthValue.setText(mDisplayedNumbersFormat.format(monthValue));
            }
        }
    }

    @Override
    public void onHourlyDataSourceChanged(MultiScalePowerDataSource dataSource) {
        // This method is called when the dataSource will have new data
        // for this hour. We request an update for this dataSource (only today
        // is concerned here)
        if(dataSource == mTodayDataSource){
            // Hourly notifications only concern today's value, so only that source is refreshed.
            mTodayDataSource.requestUpdate();
        }
    }

    @Override
    public void onDailyDataSourceChanged(MultiScalePowerDataSource dataSource) {
        // This method is called when the dataSource will have new data
        // for this day. We request an update for the month dataSource.
        if(dataSource == mMonthDataSource){
            // Daily notifications only concern the month total, so only the month source is
            // refreshed.
            mMonthDataSource.requestUpdate();
        }
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        // created on tap. This object manages the screen displayed on tap.
        SwitchFullScreenItemUi switchItemUi = new SwitchFullScreenItemUi();

        Bundle args = new Bundle();
        // On tap, the switch full screen opens in POWER display mode for this element.
        args.putSerializable("display_mode",
                ChooseSmartPlugDisplayModeWizardActivity.DisplayMode.POWER);
        args.putLong("element_id",getUiElement().getId());

        switchItemUi.setArguments(args);

        return prepareFullScreenItemUi(switchItemUi);
    }

    // Sets a fixed number of decimals on the displayed numbers format.
    private void setDecimalNumberForNumbersFormat(int decimals) {
        if(mDisplayedNumbersFormat!=null) {
            mDisplayedNumbersFormat.setMaximumFractionDigits(decimals);
            mDisplayedNumbersFormat.setMinimumFractionDigits(decimals);
        }
    }
}
