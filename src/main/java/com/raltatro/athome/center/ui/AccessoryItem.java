/*
 * Renders one peripheral as a list row and keeps that row in step with the peripheral. The
 * constructor registers a listener on the peripheral. Each update it reports re-runs
 * onViewGetsVisible, which refreshes the name, status, battery, groups and background color.
 * onDestroy stops the animation and unregisters the listener. onCreateView must run before any
 * refresh, because it builds the ViewHolder and the online and offline colors that the refresh
 * reads. While the peripheral is unpairing, a Handler ticks once a second and cycles dots after
 * the unpairing label in the type text.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.ui.managedview.ManagedView;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccessoryItem extends ManagedView implements AccessoryDetailsFragment.OnGroupsSelectedListener {
    private static final String TAG = "AccessoryItem";

    private final IPeripheral mPeripheral;
    /**
     * Only assigned in onCreateView; every method that touches views needs it set first.
     */
    private ViewHolder mViews;

    /**
     * Both colors are filled in onCreateView from the peripheral type's color; the offline one is
     * that color desaturated with factor 0.6.
     */
    int mBackgroundColorOnline;
    int mBackgroundColorOffline;

    //Animation for status while unpairing
    private Handler mAnimationHandler = new Handler();
    /**
     * Dot count the next tick draws, from 0 to 3; after step 3 it is set to -1 so the increment in
     * the runnable brings it back to 0.
     */
    private int     mAnimationCurrentStep = 0;

    /**
     * Draws the current step, which also schedules the next tick, then advances the step; the
     * increment must follow the draw because the draw may reset the step to -1.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            updateUiForAnimation(mContext, mViews.typeTxt);
            mAnimationCurrentStep++;
        }
    };

    public AccessoryItem(Context context, IPeripheral peripheral) {
        super(context);
        mPeripheral = peripheral;
        Log.d(TAG, "---> AccessoryItem() " + peripheral.getName());
        // The listener stays registered until onDestroy removes it.
        mPeripheral.registerPeripheralUpdateListener(mPeripheralListener);
    }
    
    public IPeripheral getPeripheral() {
        return mPeripheral;
    }

    @Override
    public View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
       // Fills only what does not depend on status (icon, type name, UID); status-dependent views
       // are filled by onViewGetsVisible.
       View view =  inflater.inflate(R.layout.listitem_accessory, container, false);
       mViews = new ViewHolder(view);
       mViews.icon.setImageDrawable(mPeripheral.getIcon(context));
       mViews.typeTxt.setText(mPeripheral.getType().getDisplayName(context));
       mViews.addressTxt.setText(mPeripheral.getUid());

       mBackgroundColorOnline = context.getResources().getColor(UIUtils.getColorResId(mPeripheral.getType()));
       mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, 0.6f);
       // Sets the initial color now, because the colors it picks between have just been computed.
       updateBackgroundColor();

       return view;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "<--- onDestroy " + mPeripheral.getName());
        // Pending animation ticks are cleared before the listener goes, so no tick runs against
        // this item after destruction.
        stopUnpairingAnimation();
        mPeripheral.unregisterPeripheralUpdateListener(mPeripheralListener);
        super.onDestroy();
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mViews.nameTxt.setText(mPeripheral.getName());

        // We don't want to see offline for local things
        IPeripheral.Connectivity conn = mPeripheral.getConnectivity();
        // LOCAL and RF433 peripherals dim the status icon to 30% alpha and hide the status text;
        // INVISIBLE keeps the text's space in the layout.
        if ( conn == IPeripheral.Connectivity.LOCAL ||
             conn == IPeripheral.Connectivity.RF433) {
            mViews.statusIcon.setAlpha(0.3f);
            mViews.statusTxt.setVisibility(View.INVISIBLE);
        } else {
            mViews.statusIcon.setAlpha(1f);
            mViews.statusTxt.setVisibility(View.VISIBLE);
        }

        // Update text elements based on status
        if (mPeripheral.getStatus() == IPeripheral.Status.UNPAIRING) {

            //Disable other labels
            mViews.statusLine.setVisibility(View.GONE);

            //Show "Unpairing" label
            mViews.unpairingText.setVisibility(View.VISIBLE);

            //Start status animation
            startUnpairingAnimation();

        } else {

            //Make sure animation is stopped
            stopUnpairingAnimation();

            //Update text info
            mViews.typeTxt.setText(mPeripheral.getType().getDisplayName(context));
            // The type text is restored just above because the unpairing animation writes its
            // label into typeTxt; the status text then shows the status display name.
            mViews.statusTxt.setText(mPeripheral.getStatus().getDisplayName(context));

            //Show battery line
            mViews.statusLine.setVisibility(View.VISIBLE);

            //Make sure "Unpairing" is not shown
            mViews.unpairingText.setVisibility(View.GONE);

        }

        UIUtils.updateBatteryStatus(context, mViews.batteryIcon, mViews.batteryTxt, mPeripheral);

        updateGroupsText();
        // Re-picks the background after the status may have changed.
        updateBackgroundColor();
    }

    /**
     * Listener for peripheral updates
     */
    private final PeripheralUpdateListener mPeripheralListener = new PeripheralUpdateListener() {
        @Override
        public void onPeripheralUpdate(IPeripheral peripheral) {
            // Each peripheral update runs the same full refresh as becoming visible.
            Log.d(TAG, "onPeripheralUpdate " + peripheral.getName());
            onViewGetsVisible(getContext());
        }
    };


    @Override
    public void onGroupsSelected() {
       // Refreshes the rooms line after the group selection changed.
       updateGroupsText();
    }

    private void updateBackgroundColor() {
        // Only Status.ONLINE gets the full color; every other status, UNPAIRING included, gets the
        // desaturated one.
        int color = mPeripheral.getStatus() == IPeripheral.Status.ONLINE
                ? mBackgroundColorOnline : mBackgroundColorOffline;
        mViews.coloredBackgroundView.setBackgroundColor(color);
    }

    private void updateGroupsText() {
        Collection<IGroup> groups = mPeripheral.getGroups();
        // With groups, their display names are joined with the separator string in plain style;
        // with none, a default text is shown in italic.
        if (groups.size() > 0) {
            // Put group names in a list
            List<String> groupNames = new ArrayList<String>(groups.size());
            for (IGroup group : groups) {
                groupNames.add(group.getDisplayName(mContext));
            }
            // Concatenate into display string
            String groupsText = StringUtils.concatStringsWithSeparator(groupNames, mContext.getString(R.string.peripheral_details_groups_separator));

            mViews.roomsTxt.setText(groupsText);
            mViews.roomsTxt.setTextAppearance(mContext, R.style.RobotoRegular_S);
        } else {
            mViews.roomsTxt.setText(R.string.accessory_list_first_item_rooms_default);
            mViews.roomsTxt.setTextAppearance(mContext, R.style.RobotoRegular_S_Italic);
        }
    }

    private void startUnpairingAnimation() {
        // Clears any pending tick first so repeated refreshes while unpairing do not stack several
        // runnables; each call restarts the cycle at step 0.
        mAnimationHandler.removeCallbacksAndMessages(null);
        mAnimationCurrentStep = 0;
        mAnimationHandler.post(mAnimationRunnable);
    }

    private void stopUnpairingAnimation() {
        mAnimationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Steps 0, 1 and 2 append zero, one and two dots. Any higher step shows three dots and resets
     * the counter so that the next tick draws step 0 again.
     */
    private void updateUiForAnimation(Context context, TextView statusText) {
        String unpairing = IPeripheral.Status.UNPAIRING.getDisplayName(context);

        switch (mAnimationCurrentStep) {
            case 0: statusText.setText(unpairing);
                break;
            case 1: statusText.setText(unpairing+".");
                break;
            case 2: statusText.setText(unpairing+"..");
                break;
            default: statusText.setText(unpairing+"...");
                mAnimationCurrentStep = -1;
                break;
        }

        // Each tick re-posts the runnable after 1000 ms, so the cycle runs until
        // removeCallbacksAndMessages clears it.
        mAnimationHandler.postDelayed(mAnimationRunnable, 1000);
    }

    // This will keep the info about the different views in this layout
    private static class ViewHolder {
        public final ImageView icon;          // listitem_accessory_icon
        public final TextView nameTxt;        // listitem_accessory_name
        public final TextView typeTxt;        // listitem_accessory_type
        public final TextView addressTxt;     // listitem_accessory_address
        
        public final ImageView batteryIcon;   // listitem_accessory_battery_icon
        public final TextView batteryTxt;     // listitem_accessory_battery_txt
        public final ImageView statusIcon;    // listitem_accessory_status_icon
        public final TextView statusTxt;      // listitem_accessory_status_txt

        public final TextView roomsTxt;       // listitem_accessory_rooms

        public final View coloredBackgroundView;

        /**
         * Hidden while unpairing, when unpairingText is shown instead.
         */
        public final View statusLine;
        public final TextView unpairingText;

        /**
         * Looks up every child once so that refreshes reuse the same references.
         */
        public ViewHolder(View vg) {
            icon = (ImageView)vg.findViewById(R.id.listitem_accessory_icon);
            nameTxt = (TextView)vg.findViewById(R.id.listitem_accessory_name);
            typeTxt = (TextView)vg.findViewById(R.id.listitem_accessory_type);
            addressTxt = (TextView)vg.findViewById(R.id.listitem_accessory_address);
            
            batteryIcon = (ImageView)vg.findViewById(R.id.listitem_accessory_battery_icon);
            batteryTxt = (TextView)vg.findViewById(R.id.listitem_accessory_battery_txt);
            statusIcon = (ImageView)vg.findViewById(R.id.listitem_accessory_status_icon);
            statusTxt = (TextView)vg.findViewById(R.id.listitem_accessory_status_txt);

            roomsTxt = (TextView)vg.findViewById(R.id.listitem_accessory_rooms);
            
            coloredBackgroundView = vg.findViewById(R.id.listitem_colored_bg);

            statusLine = vg.findViewById(R.id.listitem_accessory_status_line);
            unpairingText = (TextView) vg.findViewById(R.id.listitem_accessory_unpairing_status_text);

        }
    }

}
