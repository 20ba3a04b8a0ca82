/*
 * A list-row widget that displays one RemoteDevice (name, UUID text, device icon and a
 * connected/disconnected status) and lets the user rename it by tapping. update() stores the
 * device and fills the labels. setDeleteMode() switches the colours and background and later
 * restores them from the device's connection state, so update() must run before
 * setDeleteMode(false). A tap opens a rename dialog, and OK sends the new name to the remote
 * device manager of the currently selected Home.
 */
package com.raltatro.athome.center.ui.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.RemoteDevice;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;

public class ClientView extends FrameLayout implements View.OnClickListener {

    /**
     * UNKNOWN is the value until update() runs; only TABLET selects a different icon, and every
     * other value gets the phone icon.
     */
    public static enum Type {
        UNKNOWN,
        PHONE,
        TABLET,
    }

    /**
     * The inflated layout's own background view, which receives the overridden
     * setBackgroundResource calls instead of this frame.
     */
    final View mBackground;
    final ImageView mIcon;
    final TextView mName;
    final TextView mUID;
    final TextView mStatus;
    final ImageView mStatusIcon;
    final View mStatusProgress;
    private Type mType = Type.UNKNOWN;

    /**
     * Resolved once here; the status label uses the success colour when the device is connected
     * and the neutral colour otherwise.
     */
    final int mTextColorNeutral;
    final int mTextColorSuccess;
    final int mTextColorError;

    /**
     * Null until update() is first called; onClick ignores taps while it is null.
     */
    RemoteDevice mDevice;

    public ClientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with no parent, so the XML root's layout attributes are not applied; addView
        // then gives it this FrameLayout's default params.
        View v = LayoutInflater.from(context).inflate(
                R.layout.view_client_device, null);
        addView(v);

        setClickable(true);

        mBackground = v.findViewById(R.id.background);
        mIcon = (ImageView) v.findViewById(R.id.devicetype);
        mName = (TextView) v.findViewById(R.id.devicename);
        mUID = (TextView) v.findViewById(R.id.deviceuid);
        mStatus = (TextView) v.findViewById(R.id.state);
        mStatusIcon = (ImageView) v.findViewById(R.id.state_icon);
        mStatusProgress = v.findViewById(R.id.state_progress);

        mTextColorNeutral = getResources().getColor(R.color.home_text_color_neutral);
        mTextColorSuccess = getResources().getColor(R.color.home_text_color_success);
        mTextColorError = getResources().getColor(R.color.home_text_color_error);

        setOnClickListener(this);
    }

    /**
     * Overrides View.setBackgroundResource so backgrounds land on the inner view rather than this
     * frame; setDeleteMode depends on this redirect.
     */
    public void setBackgroundResource (int resid) {
        mBackground.setBackgroundResource(resid);
    }

    public RemoteDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns the shown label text, which is empty if update() received a device with no name.
     */
    public String getName() {
        return mName.getText().toString();
    }

    /**
     * Each field is hidden when its text is null or empty. The status colour set here is replaced
     * by white in delete mode and recomputed when delete mode ends.
     */
    public void update (final RemoteDevice device) {

        mDevice = device;
        final String nameText = mDevice.getName();
        if (nameText != null && nameText.length() != 0) {
            mName.setVisibility(View.VISIBLE);
        } else { 
            mName.setVisibility(View.GONE);
        }
        mName.setText(nameText);

        final String uuidText = mDevice.getUUID().toString();
        if (uuidText != null && uuidText.length() != 0) {
            mUID.setVisibility(View.VISIBLE);
        } else { 
            mUID.setVisibility(View.GONE);
        }

        mUID.setText(uuidText);

        mType = Type.PHONE;

        if (mType == Type.TABLET)
            mIcon.setImageResource(R.drawable.ic_tablet_android_black_48dp);
        else
            mIcon.setImageResource(R.drawable.ic_phone_android_black_48dp);

        if (mDevice.isConnected()) {
            mStatus.setText(R.string.connection_state_connected);
            mStatus.setTextColor(mTextColorSuccess);
        } else {
            mStatus.setText(R.string.connection_state_disconnected);
            mStatus.setTextColor(mTextColorNeutral);
        }
    }

    /**
     * Entering delete mode turns all labels and the icon white on the selected background. Leaving
     * it restores black and dark grey, re-derives the status colour from isConnected() and clears
     * the icon filter, so mDevice must already be set.
     */
    public void setDeleteMode(boolean deleteMode) {
        if (deleteMode) {
            setBackgroundResource(R.drawable.background_holo_list_selected);
            // makes text labels white
            mName.setTextColor(Color.WHITE);
            mUID.setTextColor(Color.WHITE);
            mStatus.setTextColor(Color.WHITE);
            mIcon.setColorFilter(Color.WHITE);
        } else {
            setBackgroundResource(R.drawable.background_holo_list_normal);
            mName.setTextColor(Color.BLACK);
            mUID.setTextColor(getResources().getColor(R.color.dark_grey));
            if (mDevice.isConnected())
                mStatus.setTextColor(mTextColorSuccess);
            else
                mStatus.setTextColor(mTextColorNeutral);
            mIcon.setColorFilter(null);
        }
    }

    public void setStatus(String status) {
        if (mStatus != null)
            mStatus.setText(status);
    }

    /**
     * The same visibility is applied to both the status text and its icon; the progress view is
     * left unchanged.
     */
    public void setStatusVisiblity (int visiblity) {
        if (mStatus != null)
            mStatus.setVisibility(visiblity);
        if (mStatusIcon != null)
            mStatusIcon.setVisibility(visiblity);
    }

    public void onClick(View v) {
        if (mDevice != null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename_device, null);
            final EditText edit = (EditText) view.findViewById(R.id.edit);
            edit.setText(mDevice.getName());
            // Selecting all of the prefilled name means typing replaces it instead of appending.
            edit.selectAll();

            new AlertDialog.Builder(getContext())
            .setView(view)
            .setTitle(R.string.dialog_rename_device_title)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selected Home is looked up when OK is pressed, not when the dialog
                    // opens; if none is selected, the rename is silently dropped. The device's
                    // current admin flag is passed back unchanged, so only the name differs.
                    Home h = HomeManager.getInstance().getSelectedHome();
                    if (h != null && mDevice != null) {
                        h.getRemoteDeviceManager().modify(mDevice.getUUID(),
                                edit.getText().toString(), mDevice.isAdmin());
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create().show();
        }
    }

}
