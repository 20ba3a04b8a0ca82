/*
 * Shows a battery warning icon for the weakest of one or more peripherals' BATTERYV2 features. The
 * constructors find the icon view and collect the features. Each updateState call ranks every
 * battery by its position in BatteryStatus, takes the lowest known one, and maps it to a hidden,
 * low or empty icon, touching the view only when that outcome changes.
 */
package com.raltatro.athome.center.ui;

import android.view.View;
import android.widget.ImageView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.IBatteryV2Feature.BatteryLevel;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.TimedValue;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class allows to set an ImageView with the right indicator
 * automatically.
 */
public class BatteryIndicatorManager {
    /**
     * The list order is the ranking used below: UNKNOWN is index 0, CRITICAL 1, LOW 2, MEDIUM 3
     * and HIGH 4, and all comparisons are made on these indexes.
     */
    private static final List<BatteryLevel> BatteryStatus = new ArrayList<BatteryLevel>(5);
    static {
        BatteryStatus.add(BatteryLevel.BATTERY_LEVEL_UNKNOWN);
        BatteryStatus.add(BatteryLevel.BATTERY_LEVEL_CRITICAL);
        BatteryStatus.add(BatteryLevel.BATTERY_LEVEL_LOW);
        BatteryStatus.add(BatteryLevel.BATTERY_LEVEL_MEDIUM);
        BatteryStatus.add(BatteryLevel.BATTERY_LEVEL_HIGH);
    }

    private final List<IBatteryV2Feature> mBatteries = Lists.newArrayList();
    private final ImageView mImageView;

    public BatteryIndicatorManager(View viewRoot, IPeripheral peripheral) {
        View image = viewRoot.findViewById(R.id.id_battery);
        // A layout without the battery view leaves mImageView null, and updateState then does
        // nothing.
        if (image != null) {
            mImageView = (ImageView)image;
        } else {
            mImageView = null;
        }
        IFeature feature = peripheral.getFeature(FeatureType.BATTERYV2);
        if (feature != null) {
            mBatteries.add((IBatteryV2Feature)feature);
        }
    }

    public BatteryIndicatorManager(View viewRoot, Collection<? extends IPeripheral> peripherals) {
        View image = viewRoot.findViewById(R.id.id_battery);
        if (image != null) {
            mImageView = (ImageView)image;
        } else {
            mImageView = null;
        }
        // Peripherals without a BATTERYV2 feature are skipped, so an empty collection leaves
        // mBatteries empty.
        for (IPeripheral peripheral: peripherals) {
            IFeature feature = peripheral.getFeature(FeatureType.BATTERYV2);
            if (feature != null) {
                mBatteries.add((IBatteryV2Feature)feature);
            }
        }
    }

    public void updateState() {
        if (mImageView != null) {
            int currentLevel = lowestBatteryValue();
            // lowestBatteryValue never returns below CRITICAL's index, so one branch always
            // applies. Batteries at MEDIUM and LOW give index 2 and the low icon; no batteries
            // give index 4 and a hidden icon.
            if (currentLevel >= BatteryStatus.indexOf(BatteryLevel.BATTERY_LEVEL_MEDIUM)) {
                setState(State.FULL);
            } else if (currentLevel >= BatteryStatus.indexOf(BatteryLevel.BATTERY_LEVEL_LOW)) {
                setState(State.LOW);
            } else if (currentLevel >= BatteryStatus.indexOf(BatteryLevel.BATTERY_LEVEL_CRITICAL)) {
                setState(State.EMPTY);
            }
        }
    }

    private State mLastState;
    private void setState(State state) {
        // mLastState starts null, so the first call always applies its state.
        if (mLastState != state) {
            mLastState = state;
            switch (state) {
            case FULL:
                setVisibility(false);
                break;
            case LOW:
                setVisibility(true);
                mImageView.setImageResource(R.drawable.ic_material_battery_low_dark);
                break;
            case EMPTY:
                setVisibility(true);
                mImageView.setImageResource(R.drawable.ic_material_battery_dark);
                break;
            default:
                break;
            }
        }
    }

    private void setVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the icon's space, so hiding it does not shift
        // neighbouring views.
        mImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Finds the BatteryLevel which holds the lowest Battery value.
     *
     * @return the lowest battery level of the currently selected batteries
     */
    private int lowestBatteryValue() {
        // Starting at HIGH means a list with no usable readings reports full.
        int min = BatteryStatus.indexOf(BatteryLevel.BATTERY_LEVEL_HIGH);
        for (IBatteryV2Feature battery : mBatteries) {
            TimedValue<BatteryLevel> value = battery.getLevel();
            int batteryLevel = BatteryStatus.indexOf(value != null ? value.getValue() : BatteryLevel.BATTERY_LEVEL_UNKNOWN);
            // A missing reading maps to UNKNOWN (index 0) and is excluded by the CRITICAL bound,
            // as is any level absent from the list (index -1), so unknown batteries never raise a
            // warning.
            if (batteryLevel < min && batteryLevel >= BatteryStatus.indexOf(BatteryLevel.BATTERY_LEVEL_CRITICAL)) {
                min = batteryLevel;
            }
        }
        return min;
    }

    private enum State {
        FULL, EMPTY, LOW
    }
}
