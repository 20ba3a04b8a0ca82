/*
 * Runs one grid cell for a single peripheral, showing its icon, name, type and a signal-strength
 * reading colored by quality band. onCreateView loads the colors, paints the first connection
 * state and registers the cell for peripheral updates. Each update repaints the background and the
 * readout, and asks for signal reports again once a report request has timed out. Signal reporting
 * is switched on when the peripheral changes to ONLINE and switched off in onDestroy, where the
 * listener is also removed. mPreviousConnectionStatus records the last status so that transitions
 * can be detected.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ISignalStrengthFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.ui.managedview.ManagedView;
import com.raltatro.athome.center.utils.UIUtils;

public class ConnectionQualityItem extends ManagedView implements PeripheralUpdateListener {

    private static final String TAG = "ConnectionQualityItem";

    /**
     * Shown in place of a number whenever the signal is unknown or the peripheral is offline.
     */
    private static final String UNKNOWN_VALUE_STRING = "--";

    /**
     * Marker for a missing reading; displaySignalStrength treats exactly this value as unknown, so
     * a reading of -128 is shown the same way.
     */
    private static final int SIGNAL_UNKNOWN_VALUE = -128;
    /**
     * Each threshold is an exclusive lower bound: a reading has to be strictly greater than it to
     * reach that band.
     */
    private static final int SIGNAL_LOW_THRESHOLD = -90; // dBm
    private static final int SIGNAL_MEDIUM_THRESHOLD = -71; // dBm
    private static final int SIGNAL_GOOD_THRESHOLD = -61; // dBm
    private static final int SIGNAL_VERY_GOOD_THRESHOLD = 0; // dBm

    private final IPeripheral mPeripheral;
    private ViewHolder mViews;

    private int mBackgroundColorOnline;
    private int mBackgroundColorOffline;
    private int mSignalUnknownColor;
    private int mSignalLowColor;
    private int mSignalMediumColor;
    private int mSignalGoodColor;
    private int mSignalVeryGoodColor;
    private int mSignalVeryLowColor;

    /**
     * Last status seen by updateConnectionStatus, so signal reporting is enabled only on a change
     * into ONLINE.
     */
    private IPeripheral.Status mPreviousConnectionStatus;

    public ConnectionQualityItem(Context context, IPeripheral peripheral) {
        super(context);
        mPeripheral = peripheral;
    }

    @Override
    public View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        View view = inflater.inflate(R.layout.list_item_connection_quality, root, false);
        // Every display method writes through mViews, so none of them can run before this line.
        mViews = new ViewHolder(view);

        mViews.icon.setImageDrawable(mPeripheral.getIcon(context));
        mViews.typeTxt.setText(mPeripheral.getType().getDisplayName(context));

        Resources res = context.getResources();
        mSignalVeryGoodColor = res.getColor(R.color.signal_very_good);
        mSignalGoodColor = res.getColor(R.color.signal_good);
        mSignalMediumColor = res.getColor(R.color.signal_medium);
        mSignalLowColor = res.getColor(R.color.signal_low);
        mSignalVeryLowColor = res.getColor(R.color.signal_very_low);
        mSignalUnknownColor = res.getColor(R.color.signal_unknown);
        // The online background comes from the peripheral type; the offline background is the same
        // color passed through getDesaturatedColor with 0.6.
        mBackgroundColorOnline = res.getColor(UIUtils.getColorResId(mPeripheral.getType()));
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, 0.6f);

        // Starting from UNKNOWN makes the first call count as a change, so a peripheral that is
        // already online gets its report enabled immediately.
        mPreviousConnectionStatus = IPeripheral.Status.UNKNOWN;
        // Must follow the color loading because it paints those colors.
        updateConnectionStatus(mPeripheral);

        // Registered after the first paint; the matching unregister happens in onDestroy.
        mPeripheral.registerPeripheralUpdateListener(this);

        return view;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        // Update the peripheral name, in case it has changed
        mViews.nameTxt.setText(mPeripheral.getName());
        updateConnectionStatus(mPeripheral);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Deactivate the signal report before leaving
        enableSignalStrengthReport(mPeripheral, false);

        // enableSignalStrengthReport above does nothing for a peripheral that is offline or has no
        // signal feature, so in those cases no disable request is sent.
        mPeripheral.unregisterPeripheralUpdateListener(this);
    }

    // === PeripheralUpdateListener ===

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        // Status goes first because it can enable reporting on a change to ONLINE; the timeout
        // check then enables it again if a request has expired.
        updateConnectionStatus(peripheral);
        checkSignalStrengthStatus(peripheral);
    }

    // === Signal strength display ===

    private void updateConnectionStatus(IPeripheral peripheral) {
        IPeripheral.Status status = peripheral.getStatus();

        // Set the background depending on the connection status
        mViews.coloredBackgroundView.setBackgroundColor(status == IPeripheral.Status.ONLINE ? mBackgroundColorOnline : mBackgroundColorOffline);

        // If the accessory goes from not online to online, we activate the signal strength report
        if (mPreviousConnectionStatus != IPeripheral.Status.ONLINE && status == IPeripheral.Status.ONLINE) {
            enableSignalStrengthReport(peripheral, true);
        }
        // Updated only after the comparison, so the next call compares against this status.
        mPreviousConnectionStatus = status;

        // Any status other than ONLINE shows the offline readout, whatever signal data the
        // peripheral holds.
        if (status != IPeripheral.Status.ONLINE) {
            displayAccessoryOffline();
        } else {
            if (peripheral.hasFeature(FeatureType.SIGNAL_STRENGTH)) {
                ISignalStrengthFeature signal = (ISignalStrengthFeature) peripheral.getFeature(FeatureType.SIGNAL_STRENGTH);
                if (signal.hasSignal()) {
                    TimedInt timedSignalStrength = signal.getLatestSignal();
                    // If the feature reports a signal but has no latest reading, the marker value
                    // is used and the cell shows unknown.
                    int signalStrength = SIGNAL_UNKNOWN_VALUE;
                    if (timedSignalStrength != null) signalStrength = timedSignalStrength.getValue();

                    displaySignalStrength(signalStrength);
                    return;
                }
            }

            // Default
            displaySignalStrength(SIGNAL_UNKNOWN_VALUE);
        }
    }

    private void checkSignalStrengthStatus(IPeripheral peripheral) {
        if (peripheral.hasFeature(FeatureType.SIGNAL_STRENGTH)) {
            ISignalStrengthFeature signal = (ISignalStrengthFeature) peripheral.getFeature(FeatureType.SIGNAL_STRENGTH);

            switch (signal.getReportStatus()) {
            // A timed-out request is re-sent with reporting enabled; every other report status is
            // ignored.
            case REQ_TIMEOUT_REACHED:
                enableSignalStrengthReport(peripheral, true);
                break;

            default:
            }
        }
    }

    private void enableSignalStrengthReport(IPeripheral peripheral, boolean enabled) {
        // Requests are sent only to an online peripheral that has the signal-strength feature;
        // otherwise the call is silent.
        if (peripheral.getStatus() == IPeripheral.Status.ONLINE && peripheral.hasFeature(FeatureType.SIGNAL_STRENGTH)) {
            ISignalStrengthFeature signal = (ISignalStrengthFeature) peripheral.getFeature(FeatureType.SIGNAL_STRENGTH);

            if (enabled) {
                signal.enableReport(true, 1);
            } else {
                signal.enableReport(false, 0);
            }
        }
    }

    private void displaySignalStrength(int signalStrengthValue) {
        int signalStrengthColor = mSignalUnknownColor;
        int signalQualityResId = R.string.connectionquality_qualityunknown;
        String signalStrengthText = UNKNOWN_VALUE_STRING;

        // Bands, traced: 3 gives very high; 0 gives high (not above 0, above -61); -61 gives
        // medium; -65 gives medium; -80 gives low; -90 gives very low because it is not above -90.
        if (signalStrengthValue != SIGNAL_UNKNOWN_VALUE) {
            if (signalStrengthValue > SIGNAL_VERY_GOOD_THRESHOLD) {
                signalStrengthColor = mSignalVeryGoodColor;
                signalQualityResId = R.string.connectionquality_qualityveryhigh;
            } else if (signalStrengthValue > SIGNAL_GOOD_THRESHOLD) {
                signalStrengthColor = mSignalGoodColor;
                signalQualityResId = R.string.connectionquality_qualityhigh;
            } else if (signalStrengthValue > SIGNAL_MEDIUM_THRESHOLD) {
                signalStrengthColor = mSignalMediumColor;
                signalQualityResId = R.string.connectionquality_qualitymedium;
            } else if (signalStrengthValue > SIGNAL_LOW_THRESHOLD) {
                signalStrengthColor = mSignalLowColor;
                signalQualityResId = R.string.connectionquality_qualitylow;
            } else {
                signalStrengthColor = mSignalVeryLowColor;
                signalQualityResId = R.string.connectionquality_qualityverylow;
            }

            // The raw number is shown without a unit; the quality label and color carry the band.
            signalStrengthText = String.valueOf(signalStrengthValue);
        }

        mViews.signalStrengthText.setText(signalStrengthText);
        mViews.signalStrengthText.setTextColor(signalStrengthColor);
        mViews.signalQualityText.setText(signalQualityResId);
        mViews.signalQualityText.setTextColor(signalStrengthColor);
    }

    /**
     * Offline uses the unknown color for both texts, but a separate offline label, so it is
     * distinguishable from an unknown signal.
     */
    private void displayAccessoryOffline() {
        mViews.signalStrengthText.setText(UNKNOWN_VALUE_STRING);
        mViews.signalStrengthText.setTextColor(mSignalUnknownColor);
        mViews.signalQualityText.setText(R.string.connectionquality_qualityoffline);
        mViews.signalQualityText.setTextColor(mSignalUnknownColor);
    }

    // === View holder ===

    private static class ViewHolder {
        public final ImageView icon;
        public final TextView nameTxt;
        public final TextView typeTxt;
        public final View coloredBackgroundView;
        public final TextView signalStrengthText;
        public final TextView signalQualityText;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.connectionquality_peripheralicon);
            nameTxt = (TextView) view.findViewById(R.id.connectionquality_peripheralname);
            typeTxt = (TextView) view.findViewById(R.id.connectionquality_peripheraltype);
            coloredBackgroundView = view.findViewById(R.id.connectionquality_background);
            signalStrengthText = (TextView) view.findViewById(R.id.connectionquality_signalstrength);
            signalQualityText = (TextView) view.findViewById(R.id.connectionquality_signalquality);
        }
    }

}
