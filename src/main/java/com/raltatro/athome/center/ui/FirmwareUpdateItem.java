/*
 * Renders one row of the firmware update list for a single peripheral and keeps it current by
 * listening for that peripheral's updates. onCreateView inflates the row, colours its headline
 * from the peripheral type, draws the current state and only then registers as a listener, and
 * onDestroy unregisters it. updateUi turns the firmware feature status and the peripheral status
 * into a status line and the visibility of a wait spinner and a progress bar.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFwUpdateFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.ui.managedview.ManagedView;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class FirmwareUpdateItem
    extends ManagedView
    implements PeripheralUpdateListener
{
    @SuppressWarnings("unused")
    private static final String TAG = "FirmwareUpdateItem";

    /**
     * Message string for each hardware error type; updateUi looks up the feature's error here when
     * its status is an error, and only these four types have a message.
     */
    private static final Map<IPeripheral.HwStatusErrorType, Integer> UpdateError =
        new HashMap<IPeripheral.HwStatusErrorType, Integer>();
    static {
        UpdateError.put(IPeripheral.HwStatusErrorType.HW_STATUS_ERR_UPDATE_BATTERY_LEVEL,
                        R.string.firmware_update_error_battery_level);
        UpdateError.put(IPeripheral.HwStatusErrorType.HW_STATUS_ERR_UPDATE_FAILED,
                        R.string.firmware_update_error_failed);
        UpdateError.put(IPeripheral.HwStatusErrorType.HW_STATUS_ERR_UPDATE_REQUEST_FAILED,
                        R.string.firmware_update_error_request_failed);
        UpdateError.put(IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE,
                        R.string.firmware_update_error_ok);
    }

    /* const, set in the constructor */
    private final IPeripheral mPeripheral;
    /**
     * Used by updateUi to resolve status strings, including on listener callbacks that pass no
     * context.
     */
    private final Context mContext;

    /* set in onCreateView() */
    private int mBackgroundColorOnline;
    private int mBackgroundColorOffline;

    /**
     * Null until onCreateView; updateUi writes to these views, so it needs them in place first.
     */
    private ViewHolder mViews;

    public FirmwareUpdateItem(Context context, IPeripheral peripheral)
    {
        super(context);
        mPeripheral = peripheral;
        mContext = context;
    }

    @Override
    public View onCreateView(Context context, LayoutInflater inflater, ViewGroup root)
    {
        // The third argument false is required, because the manager attaches the returned view
        // itself; null must not be returned.
        View view = inflater.inflate(R.layout.firmware_update_item, root, false); // CAUTION! do not attach to root
        mViews = new ViewHolder(view);

        // Set device icon
        mViews.icon.setImageDrawable(mPeripheral.getIcon(context));
        mViews.typeTxt.setText(mPeripheral.getType().getDisplayName(context));

        Resources res = context.getResources();
        mBackgroundColorOnline = res.getColor(UIUtils.getColorResId(mPeripheral.getType()));
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, 0.6f);

        // The first draw comes before registration, so any listener callback finds mViews and both
        // colours already set.
        updateUi(mPeripheral);
        mPeripheral.registerPeripheralUpdateListener(this);

        return view; // MUST NOT BE NULL!
    }

    @Override
    protected void onViewGetsVisible(Context context)
    {
        // The name is refreshed only when the row becomes visible, while the status is also
        // redrawn on every peripheral update.
        mViews.nameTxt.setText(mPeripheral.getName());
        updateUi(mPeripheral);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreateView so a destroyed row no longer receives
        // updates.
        mPeripheral.unregisterPeripheralUpdateListener(this);
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral)
    {
        updateUi(peripheral);
    }

    /**
     * The background uses the online colour for ONLINE or UPDATING and the offline colour for any
     * other status. Status text changes only when the peripheral has the firmware feature.
     */
    private void updateUi(IPeripheral peripheral)
    {
        int color = mBackgroundColorOffline;
        IPeripheral.Status pstatus = peripheral.getStatus();
        if (pstatus == IPeripheral.Status.ONLINE || pstatus == IPeripheral.Status.UPDATING)
            color = mBackgroundColorOnline;
        mViews.coloredBackgroundView.setBackgroundColor(color);

        if (peripheral.hasFeature(FeatureType.FWUPDATE))
        {
            IFwUpdateFeature fwUpdate = (IFwUpdateFeature) peripheral.getFeature(FeatureType.FWUPDATE);
            // Despite its name, this local holds updateAvailable(), not updatePending().
            boolean updatePending = fwUpdate.updateAvailable();
            boolean updateAllowed = fwUpdate.updateAllowed();
            int progress = fwUpdate.getStatus().getProgress();
            IPeripheral.HwStatusErrorType error = fwUpdate.getStatus().getError();

            // The first matching branch wins and an error beats every other case. For example, not
            // busy with progress 40 while UPDATING shows the wait spinner with the bar hidden and
            // reset to 0; busy while UPDATING shows the bar at 40; ONLINE with an update available
            // shows waiting even at progress 100.
            if (fwUpdate.getStatus().isError())
            {
                mViews.statusTxt.setText(mContext.getString(UpdateError.get(error)));
                mViews.updateProgress.setVisibility(View.GONE);
                mViews.updateWait.setVisibility(View.GONE);
            }
            else if (!fwUpdate.getStatus().isBusy() &&
                (updatePending || updateAllowed) && pstatus == IPeripheral.Status.ONLINE)
            {
                mViews.statusTxt.setText(mContext.getString(R.string.firmware_update_line2_waiting));
                mViews.updateWait.setVisibility(View.GONE);
                mViews.updateProgress.setVisibility(View.GONE);
            }
            else if (!fwUpdate.getStatus().isBusy() && progress != 100 && pstatus == IPeripheral.Status.UPDATING)
            {
                mViews.statusTxt.setText(mContext.getString(R.string.firmware_update_line2_updating));
                mViews.updateWait.setVisibility(View.VISIBLE);
                mViews.updateProgress.setProgress(0);
                mViews.updateProgress.setVisibility(View.GONE);
            }
            else if (fwUpdate.getStatus().isBusy() && pstatus == IPeripheral.Status.UPDATING)
            {
                mViews.statusTxt.setText(mContext.getString(R.string.firmware_update_line2_updating));
                mViews.updateWait.setVisibility(View.VISIBLE);
                mViews.updateProgress.setProgress(progress);
                mViews.updateProgress.setVisibility(View.VISIBLE);
            }
            else if (progress == 100 && (pstatus == IPeripheral.Status.ONLINE || pstatus == IPeripheral.Status.UPDATING))
            {
                mViews.statusTxt.setText(mContext.getString(R.string.firmware_update_line2_updated));
                mViews.updateWait.setVisibility(View.GONE);
                mViews.updateProgress.setVisibility(View.GONE);
            }
            else if (progress == 100 && pstatus == IPeripheral.Status.OFFLINE)
            {
                mViews.statusTxt.setText(mContext.getString(R.string.firmware_update_line2_updated_offline));
                mViews.updateWait.setVisibility(View.GONE);
                mViews.updateProgress.setVisibility(View.GONE);
            }
            else
            {
                // Fallback for any other combination: the peripheral status name with both
                // indicators hidden.
                mViews.statusTxt.setText(pstatus.getDisplayName(mContext));
                mViews.updateWait.setVisibility(View.GONE);
                mViews.updateProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the row's child views once, so each redraw uses stored references instead of
     * searching the layout.
     */
    private static class ViewHolder
    {
        public final ImageView icon;
        public final TextView nameTxt;
        public final TextView typeTxt;
        public final View coloredBackgroundView;
        public final TextView statusTxt;
        public final ProgressBar updateProgress;
        public final ProgressBar updateWait;

        public ViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.item_icon);
            this.nameTxt = (TextView) view.findViewById(R.id.item_name_text);
            this.typeTxt = (TextView) view.findViewById(R.id.item_type_text);
            this.coloredBackgroundView = view.findViewById(R.id.item_headline_colored_background);
            this.statusTxt = (TextView) view.findViewById(R.id.update_status_text);
            this.updateProgress = (ProgressBar) view.findViewById(R.id.update_progress);
            this.updateWait = (ProgressBar) view.findViewById(R.id.update_wait);
        }
    }

}
