package com.raltatro.athome.center.ui.liveview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.ILiveViewFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.lib.protocol.PortForwarding;

/**
 * Live View activity
 */
public class CameraLiveViewActivity extends Activity {

    /** Peripheral UId key in bundle*/
    public static final String PERIPHERAL_UID_KEY = "uid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are added only on first creation. On recreation the fragment manager restores
        // the existing fragment, so adding one again would stack a second fragment on top.
        if (savedInstanceState == null) {
            // getting UID
            Intent intent = getIntent();
            String uid = null;
            if (intent != null) {
                uid = intent.getStringExtra(PERIPHERAL_UID_KEY);
            }

            // retrieving peripheral
            IPeripheral peripheral = null;
            if (uid != null) {
                peripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);
            }
            // If the intent has no UID, the UID matches no peripheral, or the peripheral has no
            // LIVEVIEW feature, no fragment is added and the activity shows empty content.
            if (peripheral != null) {
                ILiveViewFeature liveView = (ILiveViewFeature) peripheral.getFeature(FeatureType.LIVEVIEW);
                if (liveView != null) {
                    Bundle args = new Bundle();
                    args.putString(PERIPHERAL_UID_KEY, uid);
                    // Only remote connections get the port forwarding check. Local connections
                    // always go straight to the live view fragment.
                    if (liveView.isRemoteConnection() && !isPortForwardingOk(liveView)) {
                        // there are issues with upnp configuration
                        CameraLiveViewErrorFragment fragment = new CameraLiveViewErrorFragment();
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                    } else {
                        // connecting Live View
                        CameraLiveViewFragment fragment = new CameraLiveViewFragment();
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                    }
                }
            }
        }
    }

    /**
     * Check if port forwarding is ok. If port forwarding information is not available, it is assumed to be OK.
     * @param liveview Live view feature
     * @return true is port forwarding is OK or no information is available, false otherwise
     */
    private boolean isPortForwardingOk(ILiveViewFeature liveview) {
        // Starts true so that a missing status counts as OK.
        boolean portForwardingOk = true;
        if (liveview.hasPortForwardingStatus()) {
            PortForwarding portForwardingStatus = liveview.getPortForwardingStatus();
            // Only UNKOWN, UPNP_OK and STATIC are accepted; any other status leads to the error
            // fragment.
            if (portForwardingStatus != PortForwarding.PORT_FORWARDING_UNKOWN
                && portForwardingStatus != PortForwarding.PORT_FORWARDING_UPNP_OK
                    && portForwardingStatus != PortForwarding.PORT_FORWARDING_STATIC) {
                portForwardingOk = false;
            }
        }
        return portForwardingOk;
    }
}
