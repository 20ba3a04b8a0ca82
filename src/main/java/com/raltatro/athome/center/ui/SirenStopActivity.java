/*
 * Shows a non-cancelable dialog that lets the user stop every siren and local audio player that is
 * sounding. The activity creates one SirenStopDialogFragment from the uid in its launch intent,
 * and onNewIntent hands later uids to that same fragment. The fragment resolves each uid through
 * PeripheralManager, registers for its updates, lists the names and builds a title from the
 * features present; the stop button asks every siren and audio player to turn off. Peripherals
 * whose siren reports off or which go offline are dropped, the activity finishes when none remain
 * or an audio player stops, and dismissing the dialog also finishes it.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IAudioPlayerFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;

import java.util.ArrayList;

/**
 * Host an AlertDialog to stop the siren manually
 * 
 * The Dialog disappears when the siren goes from on to off.
 */
public class SirenStopActivity extends BaseActivity {
    private static final boolean DBG = false;
    private static final String TAG = "SirenStopActivity";

    public static final String KEY_SIREN_UID = "siren_uid";

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = getIntent().getStringExtra(KEY_SIREN_UID);
        DialogFragment df;
        // Looking the fragment up by tag means a fragment that survived recreation, such as a
        // rotation, is reused instead of a second dialog being shown.
        df = (DialogFragment) getFragmentManager().findFragmentByTag(SirenStopDialogFragment.class.getName());
        if (df == null) {
            df = new SirenStopDialogFragment();
            Bundle args = new Bundle();
            args.putString(KEY_SIREN_UID, uid);
            df.setArguments(args);
            // The class name is the tag that onCreate and onNewIntent search for.
            df.show(getFragmentManager(), SirenStopDialogFragment.class.getName());
            if (DBG) Log.d(TAG, "Dialog fragment created.");
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to the existing instance adds its uid to the open dialog's watch list
        // rather than opening another dialog.
        String uid = intent.getStringExtra(KEY_SIREN_UID);
        SirenStopDialogFragment df;
        df = (SirenStopDialogFragment) getFragmentManager().findFragmentByTag(SirenStopDialogFragment.class.getName());
        if (df == null) {
            // With no fragment the uid is only logged and not watched.
            Log.e(TAG, "onNewIntent called and SirenStopDialogFragment not found, wtf?");
        } else {
            df.addPeripheralToWatch(uid);
            if (DBG) Log.d(TAG, "add new siren to watch " + uid);
        }
    }
    
    /**
     * The dialog used both when the siren is triggered while we are running, and when we are asked by Android.
     */
    public static class SirenStopDialogFragment extends DialogFragment implements PeripheralUpdateListener {
        /**
         * Bundle key for the uid array that lets the watch list be rebuilt after recreation.
         */
        private static final String KEY_UIDS = "uids";
        // this class instance is recreated when rotating so we do not save this array in
        // the onSavedInstanceState (bundle). Instead we save the UIDs and retrieve the
        // IPeripherals from PeripheralManager again (because the IPeripheral instances
        // have to be the same as the ones created by the manager, in order to unregister).
        private ArrayList<IPeripheral> mPeripherals = new ArrayList<IPeripheral>();
        private TextView mTitleTv;
        private TextView mNameTv;
        private View     mStopButton;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            if (DBG) Log.d(TAG, "onCreate");
            super.onCreate(savedInstanceState);
            // Back presses and outside taps cannot close the dialog; it closes when the activity
            // finishes.
            setCancelable(false);
        }
        
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (DBG) Log.d(TAG, "onSaveInstanceState " + mPeripherals.size());
            // An empty list stores nothing, so the restored bundle has no array and the rebuilt
            // dialog watches nothing.
            if (mPeripherals.size() > 0) {
                String[] uids = new String[mPeripherals.size()];
                for (int n=0; n<uids.length; ++n) {
                    uids[n] = mPeripherals.get(n).getUid();
                }
                outState.putStringArray(KEY_UIDS, uids);
            }
            if (DBG) Log.d(TAG, "onSavedInstanceState " + outState);
        }
        
        
        @Override
        public void onDestroy() {
            if (DBG) Log.d(TAG, "onDestroy");
            // Unregistering from every watched peripheral stops the manager's instances from
            // calling back into a destroyed fragment.
            for (IPeripheral peripheral : mPeripherals)
                peripheral.unregisterPeripheralUpdateListener(this);
            super.onDestroy();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (DBG) Log.d(TAG, "onDismiss");
            super.onDismiss(dialog);
            // The activity has no content of its own, so closing the dialog closes it too;
            // getActivity is null once the fragment is detached.
            if (getActivity() != null) {
                getActivity().finish();
                if (DBG) Log.d(TAG, "finish activity");
            }
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (DBG) Log.d(TAG, "onCreateDialog saved="+savedInstanceState);
            
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.dialog_siren_stop, null);

            mTitleTv = (TextView) v.findViewById(R.id.title_tv);
            mNameTv = (TextView) v.findViewById(R.id.name_tv);
            mStopButton = v.findViewById(R.id.stop_button);
            
            // After recreation the list is rebuilt from the saved uids; on first creation the
            // single uid comes from the arguments that onCreate of the activity set.
            if (savedInstanceState != null) {
                String[] uids = savedInstanceState.getStringArray(KEY_UIDS);
                if (DBG) Log.d(TAG, "-- found saved uids="+uids);
                // A null array means the list was empty when the state was saved.
                if (uids != null)
                    for (String uid : uids)
                        addPeripheralToWatch(uid);
            } else {
                if (DBG) Log.d(TAG, "-- start from passed intent");
                String uid = getArguments().getString(KEY_SIREN_UID);
                addPeripheralToWatch(uid);
            }
            
            mStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAllSirens();
                }
            });

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.siren_stop_dialog_title)
                    .setView(v)
                    .create();
        }
        
        /**
         * Unknown uids are logged and ignored. contains keeps a peripheral from being added or
         * registered twice, but the text is refreshed in both cases. updateUi writes to mNameTv,
         * so onCreateDialog must have bound the views before this runs.
         */
        public void addPeripheralToWatch(String uid) {
            IPeripheral peripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);
            if (peripheral == null) {
                Log.e(TAG, "peripheral not found! " + uid);
            } else {
                if (!mPeripherals.contains(peripheral)) {
                    mPeripherals.add(peripheral);
                    peripheral.registerPeripheralUpdateListener(this);
                }
                updateUi();
            }
        }
        
        /**
         * Joins the names with newlines and builds the title from the features found. For example,
         * one siren peripheral plus one audio-player peripheral gives the siren string, the joint
         * word and the local audio string separated by spaces.
         */
        private void updateUi() {
            String names = "";
            boolean hasSiren = false;
            boolean hasLocalAudio = false;
            for (IPeripheral peripheral : mPeripherals) {
                if (names.length() > 0)
                    names += "\n";
                names += peripheral.getName();
                // in order to display the local audio (without siren), we need to test
                // all peripherals...
                if (peripheral.hasFeature(FeatureType.SIREN))
                    hasSiren = true;
                if (peripheral.hasFeature(FeatureType.AUDIOPLAYER))
                    hasLocalAudio = true;
            }
            mNameTv.setText(names);
            

            // With neither feature present the title stays null and the text view keeps its
            // previous title.
            String title = null;
            if (hasSiren) {
               title = getString(R.string.siren);
               if (hasLocalAudio)
                   title += " " + getString(R.string.dual_title_joint) + " " + getString(R.string.local_audio_stop_dialog_title);
            } else if (hasLocalAudio) {
                title = getString(R.string.local_audio_stop_dialog_title);
            }
            
            if (title != null)
                mTitleTv.setText(title);
        }
        
        /**
         * This only sends requests; the dialog closes later, when onPeripheralUpdate sees the
         * peripherals report off.
         */
        private void stopAllSirens() {
            for (IPeripheral peripheral : mPeripherals) {
                if (peripheral.hasFeature(FeatureType.SIREN)) {
                    ISirenFeature sirenFeature = (ISirenFeature) peripheral.getFeature(FeatureType.SIREN);
                    sirenFeature.requestState(false);
                }
                if (peripheral.hasFeature(FeatureType.AUDIOPLAYER)) {
                    IAudioPlayerFeature audioFeature = (IAudioPlayerFeature) peripheral.getFeature(FeatureType.AUDIOPLAYER);
                    audioFeature.requestState(false);
                }
            }
        }

        @Override
        public void onPeripheralUpdate(IPeripheral peripheral) {
            if (DBG) Log.d(TAG, "onPeripheralUpdate name=" + peripheral.getName() + " status=" + peripheral.getStatus());
            if (peripheral.hasFeature(FeatureType.SIREN)) {
                ISirenFeature sirenFeature = (ISirenFeature) peripheral.getFeature(FeatureType.SIREN);
                // A peripheral is dropped when its siren reports a known false or its status is
                // anything but ONLINE; an online siren with a null state stays watched.
                if ((sirenFeature.getState() != null && !sirenFeature.getState().getValue()) ||
                        peripheral.getStatus() != IPeripheral.Status.ONLINE) {
                    peripheral.unregisterPeripheralUpdateListener(this);
                    mPeripherals.remove(peripheral);
                    updateUi();
                    // Removing the last peripheral finishes the activity. If it left because it
                    // went offline, off is still requested for its siren.
                    if (mPeripherals.isEmpty()) {
                        getActivity().finish();
                        // force the siren off if the peripheral went offline
                        if (peripheral.getStatus() != IPeripheral.Status.ONLINE) {
                            sirenFeature.requestState(false);
                        }
                    }
                }
            }
            // A stopped audio player unregisters this listener and finishes the activity directly,
            // without the list removal used for sirens.
            if (peripheral.hasFeature(FeatureType.AUDIOPLAYER)) {
                IAudioPlayerFeature audioFeature = (IAudioPlayerFeature) peripheral.getFeature(FeatureType.AUDIOPLAYER);
                if ((audioFeature.getState() != null && !audioFeature.getState().getValue())) {
                    peripheral.unregisterPeripheralUpdateListener(this);
                    getActivity().finish();
                }
            }
        }
    }
}
