/*
 * Explains why a remote live view cannot start, based on the camera's port forwarding status, and
 * leaves the screen once forwarding works. onCreate looks up the peripheral from the "uid"
 * argument, keeps its live view feature and registers this fragment for peripheral updates.
 * onCreateView reads the port forwarding status once to pick the message and to decide whether the
 * retry button is shown. Each later update recolors the background and enables retry according to
 * online state. When the live view reports UPnP OK, the hosting activity finishes with RESULT_OK.
 * The listener added in onCreate is removed in onDestroy.
 */
package com.raltatro.athome.center.ui.liveview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.ILiveViewFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.PortForwarding;

public class CameraLiveViewErrorFragment extends Fragment implements PeripheralUpdateListener {

    /** peripheral */
    private IPeripheral mPeripheral;

    /** live view feature */
    private ILiveViewFeature mLiveViewFeature;

    /** color when online */
    private int mBackgroundColorOnline;
    /** color when offline */
    private int mBackgroundColorOffline;

    /** Background view */
    private View mBackground;

    /** Retry button */
    private Button mRetryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieving peripheral
        Bundle args = getArguments();
        if(args != null){
            String uid = args.getString(CameraLiveViewActivity.PERIPHERAL_UID_KEY);
            if(uid != null){
                // If the uid is absent or unknown, mPeripheral stays null: no listener is
                // registered, and the view keeps the default title, color and empty message.
                mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);
                if(mPeripheral != null && mPeripheral.hasFeature(FeatureType.LIVEVIEW)){
                    mLiveViewFeature = (ILiveViewFeature) mPeripheral.getFeature(FeatureType.LIVEVIEW);
                }
                // The listener is registered even when the peripheral has no live view feature.
                // onDestroy unregisters under the same null check, so registration and removal
                // stay paired.
                if(mPeripheral != null){
                    mPeripheral.registerPeripheralUpdateListener(this);
                }
            }
        }

        // get colors
        mBackgroundColorOnline = getResources().getColor(R.color.blue_bkgnd);
        // The offline color is computed once from the online resource color, so the two shades
        // stay matched.
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, 0.4f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's XML layout parameters are not
        // resolved against the container.
        View v = inflater.inflate(R.layout.fragment_liveview_error, null);
        mBackground = v.findViewById(R.id.content);

        // get port forwarding status
        PortForwarding portForwardingStatus = PortForwarding.PORT_FORWARDING_UNKOWN;
        // Without a feature or a reported status, the status stays UNKOWN. getInfo turns that into
        // empty text, and the retry button is hidden.
        if(mLiveViewFeature != null && mLiveViewFeature.hasPortForwardingStatus()){
            portForwardingStatus = mLiveViewFeature.getPortForwardingStatus();
        }

        // information
        TextView t = (TextView) v.findViewById(R.id.info_text);
        t.setText(getInfo(portForwardingStatus));

        // retry button
        boolean canRetry = portForwardingStatus == PortForwarding.PORT_FORWARDING_UPNP_NO_SERVER || portForwardingStatus == PortForwarding.PORT_FORWARDING_UPNP_NOT_READY;
        mRetryButton = (Button)v.findViewById(R.id.retry_button);
        // Visibility is decided only here, from the status at view creation. Later updates toggle
        // only the enabled state, so a button hidden now stays hidden.
        mRetryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);   // visible only if we can retry
        mRetryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                askUpdatePortForwarding();
            }
        });

        // peripheral info
        if(mPeripheral != null){
            // Applied immediately so the title, background and button state are correct before the
            // first update arrives.
            updatePeripheralInfo(mPeripheral);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mPeripheral != null){
            mPeripheral.unregisterPeripheralUpdateListener(this);
        }
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        if(peripheral != null){
            updatePeripheralInfo(peripheral);
            checkPortForwardingStatus(peripheral);
        }
    }

    /**
     * Update peripheral information
     * @param peripheral information
     */
    private void updatePeripheralInfo(IPeripheral peripheral){
        // title
        getActivity().getActionBar().setTitle(peripheral.getName());

        // online or offline
        boolean online = peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE;

        // background
        if(mBackground != null){
            // mBackground and mRetryButton can still be null if an update arrives before
            // onCreateView has run.
            mBackground.setBackgroundColor(online ? mBackgroundColorOnline : mBackgroundColorOffline);
        }

        // retry button
        if(mRetryButton != null){
            mRetryButton.setEnabled(online);   // enabled only if we are online
        }
    }

    /**
     * Check if we should go back to live view
     * @param peripheral peripheral
     */
    private void checkPortForwardingStatus(IPeripheral peripheral){
        if(peripheral != null){
            // The feature is read again from the updated peripheral instead of using
            // mLiveViewFeature, so the freshest status is checked.
            ILiveViewFeature liveview = (ILiveViewFeature) peripheral.getFeature(FeatureType.LIVEVIEW);
            if(liveview != null && liveview.hasPortForwardingStatus()){
                PortForwarding status = liveview.getPortForwardingStatus();
                // Only UPNP_OK leaves this screen. STATIC and UNKOWN are accepted by the
                // activity's check, but they do not trigger a retry here.
                if(status == PortForwarding.PORT_FORWARDING_UPNP_OK){
                    retry();
                }
            }
        }
    }

    /**
     * Update port forwarding information
     */
    private void askUpdatePortForwarding() {
        if(mLiveViewFeature != null){
            // This only sends the request. The new status comes back through onPeripheralUpdate,
            // which calls checkPortForwardingStatus.
            mLiveViewFeature.updatePortForwarding();
        }
    }

    /**
     * Retry connection
     */
    private void retry(){
        Intent intent = new Intent();
        // The caller of the activity receives RESULT_OK with the boolean extra "RETRY" set to
        // true. finish then closes the activity that hosts this fragment.
        intent.putExtra("RETRY", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Get user information
     * @param status status
     * @return status text
     */
    private String getInfo(PortForwarding status){
        String res;
        switch (status) {
        case PORT_FORWARDING_UPNP_NO_SERVER:
            res = getString(R.string.liveview_no_server_found);
            break;
        case PORT_FORWARDING_UPNP_OPEN_FAILED:
            res = getString(R.string.liveview_opening_failed);
            break;
        case PORT_FORWARDING_UPNP_NOT_READY:
            res = getString(R.string.liveview_not_ready);
            break;
        case PORT_FORWARDING_UPNP_PORT_IN_USE:
            res = getString(R.string.liveview_port_in_use);
            break;
        // UNKOWN, UPNP_OK, STATIC and any other status not listed above produce an empty message.
        default:
            res = "";
            break;
        }
        return res;
    }
}
