/*
 * Drives a peripheral search-and-pair flow as a state machine that survives activity recreation.
 * startSearching registers this fragment with the PeripheralManager singleton, requests a search
 * and arms a search timeout. Manager events are posted to mHandler, so every status change runs in
 * handleMessage on one thread. A match either goes to the UI for a choice or the first one is
 * taken; after a short pause pairing is requested, with an optional detour through credential
 * entry. Outcomes reach PairingCallbacks when one is attached, and onDestroy removes every
 * listener and pending message.
 */
package com.raltatro.athome.center.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IFoscamFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;

import java.util.ArrayList;
import java.util.List;

public class PairingWizardRetainFragment extends Fragment implements 
        PeripheralUpdateListener,
        PeripheralManager.PeripheralListListener,
        PeripheralManager.ScanningFinishListener,
        PeripheralManager.ScanningStartListener {

    /**
     * Progress states: SEARCHING is set by startSearching and FOUND by checkFoundPeripherals. The
     * rest are set in handleMessage. NOT_START is the initial value and is restored in onDestroy.
     */
    public static enum PairingStatus {
        NOT_START,
        SEARCHING,
        FOUND,
        NOT_FOUND,
        TIME_OUT,
        PAIRING,
        NEED_AUTH,
        SUCCESS,
        FAILED
    }
    private static final String TAG = "PairingWizardRetainFragment";

    /**
     * The search times out after 12 s and pairing after 60 s. TIME_KEEP_STATUS holds each
     * intermediate status on screen for 1 s before the next step is posted.
     */
    private static final int TIMEOUT_SEARCH_THRESHOLD = 12000; // in ms
    private static final int TIMEOUT_PAIR_THRESHOLD = 60000; // in ms
    private static final int TIME_KEEP_STATUS = 1000; // in ms

    private IPeripheral mPeripheralFound;
    private PeripheralType mPeripheralType;

    private PairingStatus mPairingStatus = PairingStatus.NOT_START;

    /**
     * When true, MSG_FOUND hands the whole list to the UI and leaves the status at FOUND, which
     * selectPeripheralToPair requires.
     */
    private boolean mUserSelectsPeripheral = false;
    /**
     * When true, MSG_PAIRING checks the peripheral's credentials before requesting a pair.
     */
    private boolean mPeripheralNeedAuth = false;
    /**
     * Cleared by startSearching, so the host can tell whether this retained instance has already
     * begun a search.
     */
    private boolean mIsFirstStart = true;

    /**
     * Set true only by MSG_SUCCESS and false by not-found, timeout and failure, so it can be read
     * after the callbacks have been detached.
     */
    private boolean mIsSuccess = false;

    /**
     * Codes 0–5 move pairing forward or end it; codes 6–9 below are events and outcomes posted
     * from the listener methods and from onPeripheralUpdate.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_NOT_FOUND = 1;
    private static final int MSG_FOUND = 2;
    private static final int MSG_PAIRING = 3;
    private static final int MSG_SEARCH_TIMEOUT = 4;
    private static final int MSG_PAIR_TIMEOUT = 5;

    private static final int MSG_SCAN_STARTED = 6;
    private static final int MSG_PERIPHERAL_LIST_CHANGED = 7;
    private static final int MSG_FAILED = 8;
    private static final int MSG_NEED_AUTH = 9;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String foundSentence;
            switch(msg.what) {
            case MSG_FOUND:
                if (mCallbacks != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<IPeripheral> peripherals =
                            (ArrayList<IPeripheral>) msg.obj;
                    if (mUserSelectsPeripheral) {
                        mCallbacks.askUserToSelectPeripheral(peripherals);
                    } else {
                        // The list is never empty here, because checkFoundPeripherals posts
                        // MSG_FOUND only for a non-empty result.
                        mPeripheralFound = peripherals.get(0);
                        // Registering makes onPeripheralUpdate fire for this peripheral, which the
                        // credential step depends on.
                        mPeripheralFound.registerPeripheralUpdateListener(
                                PairingWizardRetainFragment.this);
                        String name = getString(mPeripheralFound.getType().getDisplayNameResId());
                        foundSentence = String.format(getString(R.string.pairing_wizard_dialog_one_found),
                                name);
                        mCallbacks.onOneFound(foundSentence);
                        // Pairing starts 1 s later so the "one found" text stays visible first.
                        mHandler.sendEmptyMessageDelayed(MSG_PAIRING, TIME_KEEP_STATUS);
                    }
                }
                break;
            case MSG_NOT_FOUND:
                mPairingStatus = PairingStatus.NOT_FOUND;
                if (mCallbacks != null) {
                    mCallbacks.onNotFound();
                }
                mIsSuccess = false;
                break;
            case MSG_SUCCESS:
                mPairingStatus = PairingStatus.SUCCESS;
                // Clears every pending message, including the 60 s pair timeout, so no later
                // timeout or failure overrides the success.
                mHandler.removeCallbacksAndMessages(null);
                if (mCallbacks != null) {
                    mCallbacks.onSuccess();
                }
                mIsSuccess = true;
                break;
            case MSG_SEARCH_TIMEOUT:
            case MSG_PAIR_TIMEOUT:
                // Without this, a scan that finishes after the timeout would still post
                // MSG_NOT_FOUND and overwrite TIME_OUT.
                PeripheralManager.getInstance().removeScanningFinishListener(
                        PairingWizardRetainFragment.this);
                mPairingStatus = PairingStatus.TIME_OUT;
                if (mCallbacks != null) {
                    mCallbacks.onTimeout();
                }
                mIsSuccess = false;
                break;
            case MSG_SCAN_STARTED:
                checkFoundPeripherals();
                break;
            case MSG_PERIPHERAL_LIST_CHANGED:
                // During a search a list change re-runs the filter; during pairing it re-reads the
                // chosen peripheral's status. In other states it is ignored.
                if (mPairingStatus == PairingStatus.SEARCHING) {
                    checkFoundPeripherals();
                } else if (mPairingStatus == PairingStatus.PAIRING) {
                    if (mPeripheralFound != null) {
                        Log.d(TAG,"status="+ mPeripheralFound.getStatus());
                        // An UNKNOWN status counts as failure. The pair timeout is cancelled,
                        // failure is reported after 1 s, and the list listener is dropped so no
                        // later change can also report success.
                        if (mPeripheralFound.getStatus() == IPeripheral.Status.UNKNOWN) {
                            mHandler.removeMessages(PairingWizardRetainFragment.MSG_PAIR_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_FAILED, TIME_KEEP_STATUS);
                            PeripheralManager.getInstance().removePeripheralListListener(
                                    PairingWizardRetainFragment.this);
                        } else if (mPeripheralFound.isPaired()){
                            mHandler.removeMessages(PairingWizardRetainFragment.MSG_PAIR_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_SUCCESS, TIME_KEEP_STATUS);
                            PeripheralManager.getInstance().removePeripheralListListener(
                                    PairingWizardRetainFragment.this);
                        }
                    }
                }
                break;
            case MSG_FAILED:
                mPairingStatus = PairingStatus.FAILED;
                if (mCallbacks != null) {
                    mCallbacks.onFailed();
                }
                mIsSuccess = false;
                break;
            case MSG_NEED_AUTH:
                mPairingStatus = PairingStatus.NEED_AUTH;
                if (mCallbacks != null) {
                    mCallbacks.askUserToEnterCredentials("","");
                    mCallbacks.onAuthentification();
                }
                break;
            case MSG_PAIRING:
                mPairingStatus = PairingStatus.PAIRING;
                // If auth is required and the device reports none, the flow waits in NEED_AUTH.
                // onPeripheralUpdate posts MSG_PAIRING again once the credential request
                // completes, and this check runs again.
                if(mPeripheralNeedAuth && !checkPeripheralAuth(mPeripheralFound)) {
                    mHandler.sendEmptyMessage(MSG_NEED_AUTH);
                } else {
                    if (mCallbacks != null) {
                        mCallbacks.onPairing();
                    }
                    mPeripheralFound.requestPair();
                    // The timeout armed here is cancelled by the success or failure branches of
                    // MSG_PERIPHERAL_LIST_CHANGED.
                    mHandler.sendEmptyMessageDelayed(MSG_PAIR_TIMEOUT, TIMEOUT_PAIR_THRESHOLD);
                }
            }
        }
    };

    /**
     * Only FOSCAM_CAM can pass. For any other type this returns false, so with mPeripheralNeedAuth
     * set those peripherals always go to NEED_AUTH.
     */
    private boolean checkPeripheralAuth(IPeripheral peripheral) {
        boolean result = false;

        if (mPeripheralType == PeripheralType.FOSCAM_CAM) {
            result = checkFoscamAuth(
                    (IFoscamFeature)peripheral.getFeature(FeatureType.FOSCAM));
        }
        return result;
    }

    private boolean checkFoscamAuth(IFoscamFeature foscamFeature) {

        boolean result;

        // Either admin or user authentication is enough to skip the credential step.
        result = foscamFeature.getAdminAuthStatus() || foscamFeature.getUserAuthStatus();

        return result;
    }

    /**
     * Reads mPeripheralFound, so it must be called after a peripheral is chosen. The outcome
     * arrives later through onPeripheralUpdate, not as a return value.
     */
    public void setAuth(String username, String password) {
        if (mPeripheralType == PeripheralType.FOSCAM_CAM) {
            setFoscamAuth((IFoscamFeature) mPeripheralFound.getFeature(FeatureType.FOSCAM),
                    username, password);
        }
    }

    private void setFoscamAuth(IFoscamFeature foscamFeature, String username, String password) {
        foscamFeature.setAdminAuthCredentials(username, password);
    }

    /**
     * Null between onDetach and the next setCallback. Each handler branch checks it, so state
     * still advances while no host is attached.
     */
    private PairingCallbacks mCallbacks;
    
    /**
     * Used when the framework recreates the fragment; callbacks must then be supplied via
     * setCallback.
     */
    public PairingWizardRetainFragment() {
    }

    public PairingWizardRetainFragment(PairingCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, its handler and its pending timeouts across configuration
        // changes. Only the callbacks are swapped.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the handler from notifying a host that has gone away.
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        // Pending messages are cleared before the listeners are removed, so no queued step runs
        // against a torn-down fragment.
        mHandler.removeCallbacksAndMessages(null);
        PeripheralManager.getInstance().removeScanningStartListener(this);
        PeripheralManager.getInstance().removeScanningFinishListener(this);
        PeripheralManager.getInstance().removePeripheralListListener(this);
        if (mPeripheralFound != null) {
            mPeripheralFound.unregisterPeripheralUpdateListener(this);
        }
        mPairingStatus = PairingStatus.NOT_START;
        super.onDestroy();
    }

    @Override
    public void onPeripheralCountChanged(int unpaired, int paired, boolean peripheralListValid) {
        // Counts from an invalid list are ignored, so a list change does not trigger a check or a
        // status read.
        if(peripheralListValid) {
            mHandler.sendEmptyMessage(MSG_PERIPHERAL_LIST_CHANGED);
        }
    }

    public void setUserSelectsPeripheral(boolean value) {
        mUserSelectsPeripheral = value;
    }

    public void setNeedAuth(boolean needAuth) {
        mPeripheralNeedAuth = needAuth;
    }

    public boolean getIsFirstStart() {
        return mIsFirstStart;
    }

    public boolean getIsSuccess() {
        return mIsSuccess;
    }

    public IPeripheral getPeripheralFound() {
        return mPeripheralFound;
    }

    public PairingStatus getPairingStatus() {
        return mPairingStatus;
    }

    /**
     * The search covers the connectivity of the requested type, and the 12 s timeout is armed only
     * after the request. The type is kept for filtering and for the FOSCAM-specific auth checks.
     */
    public void startSearching(PeripheralType peripheralType) {
        mPairingStatus = PairingStatus.SEARCHING;
        mIsFirstStart = false;
        mPeripheralType = peripheralType;
        PeripheralManager peripheralManager = PeripheralManager.getInstance();
        peripheralManager.addPeripheralListListener(this);
        peripheralManager.addScanningStartListener(this);
        peripheralManager.addScanningFinishListener(this);
        peripheralManager.requestPeripheralSearch(peripheralType.getConnectivity());
        
        mHandler.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, TIMEOUT_SEARCH_THRESHOLD);
    }

    /**
     * Posts MSG_FOUND with the new peripherals of mPeripheralType after a 1 s delay, and cancels
     * the search timeout so the search cannot also time out.
     */
    private synchronized void checkFoundPeripherals() {
        ArrayList<IPeripheral> newMiniCameras =
                PeripheralManager.getInstance().filterPeripherals(
                        PeripheralFilters.CONDITION_NEW_AND_TYPE, mPeripheralType);
        if (!newMiniCameras.isEmpty()) {
            Message msg = mHandler.obtainMessage(MSG_FOUND);
            msg.obj = newMiniCameras;
            // After a match, a scan finishing later must not report NOT_FOUND.
            PeripheralManager.getInstance().removeScanningFinishListener(this);

            mPairingStatus = PairingStatus.FOUND;

            mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
            mHandler.sendMessageDelayed(msg, TIME_KEEP_STATUS);
        }
    }

    @Override
    public void onScanningStart() {
        Message msg = mHandler.obtainMessage(MSG_SCAN_STARTED);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onScanningFinish() {
        // This runs only while the finish listener is still registered, i.e. before a match or a
        // timeout.
        mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
        mHandler.sendEmptyMessage(MSG_NOT_FOUND);

    }

    public void setCallback(PairingCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void selectPeripheralToPair(IPeripheral peripheral) {
        // Valid only after a match was passed to the UI. Pairing is then posted at once, without
        // the 1 s display delay.
        if (mPairingStatus != PairingStatus.FOUND) {
            throw new IllegalStateException(
                    "selectPeripheralToPair can't be called in this state: " +
                    mPairingStatus);
        }
        mPeripheralFound = peripheral;
        mPeripheralFound.registerPeripheralUpdateListener(this);
        mHandler.sendEmptyMessage(MSG_PAIRING);
    }

    /**
     * All methods are called from handleMessage on the handler's thread.
     */
    public interface PairingCallbacks {

        public void onTimeout();

        public void onPairing();
        
        public void onFailed();
        
        public void onSuccess();

        public void onAuthentification();

        public void onNotFound();

        public void onOneFound(String foundSentence);

        public void askUserToEnterCredentials(String title, String message);

        public void askUserToSelectPeripheral(List<IPeripheral> peripherals);
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        // are we waiting for foscam authorization? 
        if (mPairingStatus == PairingStatus.NEED_AUTH &&
                mPeripheralType== PeripheralType.FOSCAM_CAM) {
            IFoscamFeature foscamFeature = (IFoscamFeature) (peripheral.getFeature(FeatureType.FOSCAM));
                // Acts only while waiting in NEED_AUTH on a FOSCAM camera, and only once the
                // admin-credential request is done. A completed request resumes pairing, and any
                // other result fails.
                if( foscamFeature.isReqStatusDone(IFoscamFeature.FoscamRequestType.REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS) ) {
                    IPeripheral.RequestStatus requestStatus = foscamFeature.getReqStatus(IFoscamFeature.FoscamRequestType.REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS);
                    switch (requestStatus) {
                        case REQ_COMPLETED:
                            mHandler.sendEmptyMessage(MSG_PAIRING);
                            break;
                        default:
                            mHandler.sendEmptyMessage(MSG_FAILED);
                            break;
                    }
                }
        }
    }
}
