/*
 * Keeps one process-wide listener that opens SirenStopActivity whenever a siren or audio-player
 * peripheral starts sounding. At construction and on every peripheral-count change it scans
 * PeripheralManager's peripherals, checks each new siren or audio-player peripheral once right
 * away and then registers for its updates. Each update showing a siren on while online, or an
 * audio player on, starts the activity in a new task with the peripheral's uid. Nothing is started
 * until setApplicationContext has supplied a context.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.content.Intent;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IAudioPlayerFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * This singleton listens to the peripherals with a siren or an audio player
 * and watches if they start playing. It then pops a Dialog
 * so the user can shut them down immediately.
 *
 */
public class SirenWatcher implements PeripheralUpdateListener, PeripheralManager.PeripheralListListener {
    private static final boolean DBG = false;
    private static final String TAG = "SirenWatcher";

    private static final SirenWatcher INSTANCE = new SirenWatcher();

    // peripherals we are registered on.
    // note: since we are a singleton, we never unregister
    Collection<IPeripheral> mRegisteredListeners = new ArrayList<IPeripheral>(1);
    
    private Context mContext = null;
    
    
    private SirenWatcher() {
        // The first scan picks up peripherals already known to the manager. mContext is still null
        // while the static instance is built, so no activity can start from this call.
        onPeripheralCountChanged(0, 0, true);
        PeripheralManager.getInstance().addPeripheralListListener(this);
    }

    public static SirenWatcher getInstance() {
        return INSTANCE;
    }
    
    
    public void setApplicationContext(Context c) {
        mContext = c;
    }
    
    
    //---------- PeripheralListListener ----------

    @Override
    public void onPeripheralCountChanged(int unpaired, int paired, boolean peripheralListValid) {
        for (IPeripheral peripheral : PeripheralManager.getInstance().getPeripherals()) {
            // A peripheral with both features is added by this block, so the contains check in the
            // next block skips it and it is registered only once.
            if (peripheral.hasFeature(FeatureType.SIREN) && !mRegisteredListeners.contains(peripheral)) {
                // Checking before registering catches a peripheral that was already sounding when
                // it was found.
                onPeripheralUpdate(peripheral);
                peripheral.registerPeripheralUpdateListener(this);
                mRegisteredListeners.add(peripheral);
            }
            if (peripheral.hasFeature(FeatureType.AUDIOPLAYER) && !mRegisteredListeners.contains(peripheral)) {
                onPeripheralUpdate(peripheral);
                peripheral.registerPeripheralUpdateListener(this);
                mRegisteredListeners.add(peripheral);
            }
        }
    }

    //---------- PeripheralUpdateListener ----------

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        if (peripheral.hasFeature(FeatureType.SIREN)) {
            ISirenFeature sirenFeature = (ISirenFeature) peripheral.getFeature(FeatureType.SIREN);
            // A siren needs ONLINE status to raise the dialog; the audio player check below has no
            // status condition.
            if (sirenFeature.getState() != null && sirenFeature.getState().getValue()
                    && peripheral.getStatus() == IPeripheral.Status.ONLINE && mContext != null)
                startSirenStopActivity(peripheral);
        }
        if (peripheral.hasFeature(FeatureType.AUDIOPLAYER)) {
            IAudioPlayerFeature audioFeature = (IAudioPlayerFeature) peripheral.getFeature(FeatureType.AUDIOPLAYER);
            if (audioFeature.getState() != null && audioFeature.getState().getValue() && mContext != null)
                startSirenStopActivity(peripheral);
        }
    }

    private void startSirenStopActivity(IPeripheral peripheral) {
        Intent intent = new Intent(mContext, SirenStopActivity.class);
        intent.putExtra(SirenStopActivity.KEY_SIREN_UID, peripheral.getUid());
        // Starting an activity from a non-activity context such as the application context
        // requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
