/*
 * Runs a BLE test use case for one peripheral, whose type and device come from the fragment
 * arguments, and shows its progress in a list. onCreateView lets the subclass build the step list,
 * then adds a state header and an info header above it. Once the activity passes in a
 * GattProxyService, a peripheral and BleManager are created, and manager states arrive as messages
 * on mManagerHandler. The steps start only after the step count is known and the manager reports
 * DONE and ready. Each step reports back on mStepsHandler, which advances through the steps and
 * ends with cleanAll.
 */
package com.raltatro.athome.center.tests;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.center.tests.peripherals.BleManager;
import com.raltatro.athome.center.tests.scenarios.ScenarioRoot;
import com.raltatro.athome.center.tests.steps.StepResetPeripheral;
import com.raltatro.athome.center.tests.steps.StepRoot;
import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.Constants;

/**
 * Common class used to launch a use-case.
 */
public abstract class TestUcFragmentRoot extends Fragment {
    private static final String TAG = "TestUcFragmentRoot";

    /** The service connection object. */
    private GattProxyService mService = null;
    /** The peripheral we want to use */
    private BluetoothDevice mDevice = null;
    /** Base peripheral */
    private BleBasePeripheral mPeripheral = null;
    /** Manager to bind, connect, discover, and get information of the peripheral */
    private BleManager mBleManager = null;
    /** Filter type */
    private int mFilterType = -1;
    /** Must we clean */
    private boolean mClean = false;
    /** The number of steps in the scenario */
    private int mNbSteps = 0;
    /** The index on current step */
    private int mCurrentPos = 0;
    /** Result of last update */
    private int mResult = -1;
    /** The current step */
    private StepRoot mCurrentStep = null;
    /** True while mDataSetObserver is registered on mScenario */
    private boolean mObserverRegistered = false;

    /** The scenario owned by this fragment */
    protected ScenarioRoot mScenario;

    /** Header view */
    private View mHeaderView = null;
    /** Display current update state  and result*/
    private TextView mUpdateState = null;
    /** The progress view */
    private ProgressBar mStateProgress = null;

    /**
     * Info header fields, filled once the manager reaches INTERNAL_STATE_STARTING_MAIN_SERVICES
     * and cleared of nothing afterwards.
     */
    private TextView mInfoModel = null;
    private TextView mInfoPidVid = null;
    private TextView mInfoBoardRev = null;
    private TextView mInfoBootSwVer = null;
    private TextView mInfoUpdaterSwVer = null;
    private TextView mInfoPeripheralSwVer = null;

    /**
     * The subclass must assign mScenario before returning true, because onCreateView then binds it
     * to the list and registers the observer on it; returning false makes onCreateView return a
     * null view.
     */
    protected abstract boolean setAdapter(Context context, int filterType);

    /**
     * Captures the step count on the first change that finds mNbSteps at 0. Later changes,
     * including the ones handleMessage fires after every step, leave the count alone and do not
     * restart the scenario. If getCount is still 0, the next change tries again.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Log.d(TAG, "mDataSetObserver onChanged");
            if (mNbSteps == 0) {
                mNbSteps = mScenario.getCount();
                startScenario();
            }
        }
    };

    /**
     * Called once per finished step, with msg.what holding that step's status code.
     */
    private Handler.Callback mStepsHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean unboundDevice = false;

            // Refreshes the list so the finished step's state shows. The observer ignores this
            // because mNbSteps is already non-zero.
            mScenario.notifyDataSetChanged();

            // Keeps only the first failing code, since mResult starts at -1. For example, step
            // codes SUCCESS, 5, 7 leave mResult at 5.
            if ((mResult < 0) && (msg.what != Constants.STATUS_SUCCESS))
                mResult = msg.what;
            // A failure of a step that is not an exit step still moves on. For example, with 3
            // steps, success at position 2 makes mCurrentPos 3, which is not below 3, so the run
            // ends.
            if ((msg.what == Constants.STATUS_SUCCESS) || !mCurrentStep.isExitUseCaseStep()) {
                mCurrentPos++;
                if (mCurrentPos < mNbSteps) {
                    mCurrentStep = (StepRoot) mScenario.getItem(mCurrentPos);
                    mCurrentStep.doStep(mStepsHandler);
                } else
                    unboundDevice = true;
            } else {
                // An exit step failed. If it is the reset step itself the run ends; otherwise
                // control jumps to the last step when that step is a reset, so the peripheral is
                // still reset.
                if (mCurrentStep instanceof StepResetPeripheral)
                    unboundDevice = true;
                else {
                    // On failure, jump to the final reset step if there is one
                    StepRoot lastStep = (StepRoot) mScenario.getItem(mNbSteps - 1);
                    if (lastStep instanceof StepResetPeripheral) {
                        mCurrentPos = mNbSteps - 1;
                        mCurrentStep = lastStep;
                        mCurrentStep.doStep(mStepsHandler);
                    } else {
                        unboundDevice = true;
                    }
                }
            }

            // mService is null after cleanAll, so the result is reported and teardown is done only
            // once.
            if (unboundDevice && (mService != null)) {
                // A positive first failure code is shown as an error; otherwise completion is
                // shown.
                if (mResult > 0)
                    updateError(mResult);
                else
                    updateSuccess();
                Log.d(TAG, "unboundDevice addr=" + mDevice);
                cleanAll();
            }
            return true;
        }
    };
    private Handler mStepsHandler = new Handler(mStepsHandlerCallback);

    private Handler.Callback mManagerHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Only ManagerState payloads are handled, and msg.what carries the manager's result
            // code.
            if (msg.obj instanceof BleManager.ManagerState) {
                BleManager.ManagerState currentState = (BleManager.ManagerState) msg.obj;

                // The enum ordinal indexes the update_state_str array, so the array order must
                // match the enum order.
                setStateView(mUpdateState, currentState.ordinal());
                switch (currentState) {
                    // XXX no break
                    case INTERNAL_STATE_WAITING_START:
                    case INTERNAL_STATE_CONNECTING:
                    case INTERNAL_STATE_DISCOVERING_SERVICES:
                    case INTERNAL_STATE_PAIRING:
                    case INTERNAL_STATE_REFRESHING_SERVICES:
                    case INTERNAL_STATE_RM_KEYS_BEFORE_PAIRING:
                    case INTERNAL_STATE_STARTING_COMMON_SERVICES:
                    case INTERNAL_STATE_DISCONNECTING:
                    case INTERNAL_STATE_RECONNECTING:
                        setProgress(true);
                        break;

                    // The peripheral information is read here and pushed into the info header, and
                    // the system id goes into the action bar subtitle.
                    case INTERNAL_STATE_STARTING_MAIN_SERVICES:
                        setProgress(true);
                        setModel(mPeripheral.getModel());
                        setPidVid(mPeripheral.getPidVid());
                        setSystemId(mPeripheral.getSystemId());
                        setBoardRev(mPeripheral.getBoardRev());
                        setBootSwVersion(mPeripheral.getBootSwVersion());
                        setUpdaterSwVersion(mPeripheral.getUpdaterSwVersion());
                        setPeripheralSwVersion(mPeripheral.getPeripheralSwVersion());
                    break;

                    // A positive code means connection setup failed, so the run is aborted.
                    // Otherwise the scenario starts if the steps are already known.
                    case INTERNAL_STATE_DONE:
                        setProgress(false);
                        if (msg.what > 0) {
                            updateError(msg.what);
                            cleanAll();
                        } else {
                            startScenario();
                        }
                        break;

                    case INTERNAL_STATE_DISCONNECTED:
                        setProgress(false);
                        break;

                    default:
                }
            }
            return true;
        }
    };
    private Handler mManagerHandler = new Handler(mManagerHandlerCallback);

    /**
     * Tears down at most once per created view, guarded by mClean, which onCreateView resets. The
     * manager is stopped first, then the current step is cleaned, the bond removed and the
     * connection closed while mService is still set.
     */
    void cleanAll() {
        Log.d(TAG, "cleanAll");
        if (!mClean) {
            mClean = true;
            if (mBleManager != null) {
                mBleManager.stop();
                mBleManager = null;
            }

            // Will be closed connection
            if (mService != null) {
                if (mCurrentStep != null)
                    mCurrentStep.clean();
                if (mService.isBonded(mDevice))
                    mService.removeBond(mDevice);
                mService.closeConnection(mDevice);
            }

            // Drops every pending manager and step message, so no callback runs against the
            // torn-down state.
            mManagerHandler.removeCallbacksAndMessages(null);
            mStepsHandler.removeCallbacksAndMessages(null);
            // The flag ensures the observer is unregistered only if it was registered, and only
            // once.
            if ((mScenario != null) && mObserverRegistered) {
                mScenario.unregisterDataSetObserver(mDataSetObserver);
                mObserverRegistered = false;
            }
            // Clearing the service also disables the reporting block in the step handler.
            mService = null;
        }
    }

    /**
     * We call this from the Activity to set the service, once connected and
     * after onCreateView.
     * @param service The service.
     */
    void onServiceConnected(GattProxyService service) {
        Log.d(TAG, "onServiceConnected");
        mService = service;
        mPeripheral = BleBasePeripheral.BlePeripheralFactory(mFilterType, service, mDevice, null);
        mBleManager = new BleManager(mPeripheral, mManagerHandler, getActivity());
        mScenario.setInfos(mPeripheral);
        mBleManager.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_ucroot, container, false);
        // Allows cleanAll to run again for a recreated view.
        mClean = false;
        Bundle arg = getArguments();
        // Both the peripheral_type and peripheral_device arguments are required. A missing type
        // (-1) or device yields a null view and no scenario.
        int filter_type = arg.getInt("peripheral_type", -1);
        mDevice = (BluetoothDevice) arg.getParcelable("peripheral_device");
        Log.d(TAG, "onCreate mFilterType=" + filter_type + " device=" + mDevice);
        if ((filter_type < 0) || (mDevice == null))  {
            rootView = null;
        } else if (setAdapter(getActivity(), filter_type)) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle(mDevice.getName());
            actionBar.setSubtitle(mDevice.getAddress());
            mFilterType = filter_type;

            // Show header
            View headerViewr = getActivity().getLayoutInflater().inflate(R.layout.header_uc, null);
            mHeaderView = headerViewr.findViewById(R.id.header);
            mUpdateState = (TextView) headerViewr.findViewById(R.id.update_state);
            // Shows the waiting state until the manager sends its first state.
            setStateView(mUpdateState,
                         BleManager.ManagerState.INTERNAL_STATE_WAITING_START.ordinal());
            mStateProgress = (ProgressBar) headerViewr.findViewById(R.id.update_progress);

            View infoView = getActivity().getLayoutInflater().inflate(R.layout.info, null);
            mInfoModel =
                (TextView) infoView.findViewById(R.id.model_value);
            mInfoPidVid =
                (TextView) infoView.findViewById(R.id.pidvid_value);
            mInfoBoardRev =
                (TextView) infoView.findViewById(R.id.board_rev_value);
            mInfoBootSwVer = (TextView) infoView.findViewById(R.id.boot_swver_value);
            mInfoUpdaterSwVer =
                (TextView) infoView.findViewById(R.id.updater_swver_value);
            mInfoPeripheralSwVer =
                (TextView) infoView.findViewById(R.id.peripheral_sw_version_value);

            // Populate list with the scenario steps.
            ListView listview = (ListView) rootView.findViewById(R.id.list);
            listview.addHeaderView(headerViewr, null, false);
            listview.addHeaderView(infoView, null, false);

            Log.d("TestYc", "" + listview + mScenario);
            listview.setAdapter(mScenario);

            View emptyView = rootView.findViewById(R.id.empty);
            listview.setEmptyView(emptyView);
            // Registered last, after the adapter is set, so the count captured by the observer
            // comes from this scenario.
            mScenario.registerDataSetObserver(mDataSetObserver);
            mObserverRegistered = true;
        } else {
            rootView = null;
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Any view destruction stops the manager and closes the connection, even in the middle of
        // a run.
        cleanAll();
        super.onDestroyView();
    }

    /**
     * Update the progress visibility on owning fragment
     * @param enable True if visible
     */
    private void setProgress(final boolean enable) {
        // Skipped when the fragment has no activity. The visibility change runs on the UI thread,
        // and the progress view is checked again there.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mStateProgress != null) {
                        if (enable)
                            mStateProgress.setVisibility(View.VISIBLE);
                        else
                            mStateProgress.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Start the scenario once the steps are known and the manager is ready
     */
    private void startScenario() {
        // Called both from the observer and from the manager's DONE state. Whichever of the two
        // comes second actually starts the run at step 0; the first call does nothing because
        // either mNbSteps is 0 or the manager is not ready.
        if ((mNbSteps > 0) && (mBleManager != null) && mBleManager.isReady()) {
            mCurrentPos = 0;
            Log.d(TAG, "mDataSetObserver mNbSteps=" + mNbSteps);
            mCurrentStep = (StepRoot) mScenario.getItem(mCurrentPos);
            mCurrentStep.doStep(mStepsHandler);
        }
    }

    /**
     * Update the error strings on owning fragment
     * @param result The result code
     */
    private void updateError(final int result) {
        Activity activity = getActivity();
        // Negative codes are ignored. The text comes from the string resource that
        // Constants.getResultId maps the code to.
        if ((activity != null) && (mUpdateState != null) && (result >= 0)) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String error = getActivity().getString(Constants.getResultId(result));
                    mUpdateState.setText(error);
                    if (mHeaderView != null) {
                    }
                }
            });
        }
    }

    /**
     * Update the result string to success on owning fragment
     */
    private void updateSuccess() {
        Activity activity = getActivity();
        if ((activity != null) && (mUpdateState != null)) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Replaces whatever state text was last shown with the completion string.
                    mUpdateState.setText(getActivity().getResources()
                            .getString(R.string.status_complete));
                    if (mHeaderView != null) {
                    }
                }
            });
        }
    }

    /**
     * Convert the state code to String and update the corresponding {@link TextView TextView}
     * @param t The text view to update
     * @param state State from Manager state
     */
    private void setStateView(final TextView t, int state) {
        if (t != null) {
            // An ordinal beyond the array length throws ArrayIndexOutOfBoundsException.
            // getActivity is called without a null check here.
            String[] states = getActivity().getResources().getStringArray(R.array.update_state_str);
            updateValue(t, states[state]);
        }
    }

    /**
     * Update the passed text view with the passed text value
     * @param info The text view to update
     * @param value The string to set
     */
    private void updateValue(final TextView info, final String value){
        // Does nothing when the fragment is detached or the view was never found, for example
        // before onCreateView. The text is set on the UI thread.
        Activity activity = getActivity();
        if ((activity != null) && (info != null)) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    info.setText(value);
                }
            });
        }
    }

    private void setModel(String value) {
        updateValue(mInfoModel, value);
    }

    private void setPidVid(String value) {
        updateValue(mInfoPidVid, value);
    }

    private void setSystemId(final String value) {
        final Activity activity = getActivity();
        // A null system id leaves the device address, set as the subtitle in onCreateView, in
        // place.
        if ((activity != null) && (value != null)) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ActionBar actionBar = activity.getActionBar();
                    actionBar.setSubtitle(value);
                }
            });
        }
    }

    private void setBoardRev(String value) {
        updateValue(mInfoBoardRev, value);
    }

    private void setBootSwVersion(String value) {
        updateValue(mInfoBootSwVer, value);
    }

    private void setUpdaterSwVersion(String value) {
        updateValue(mInfoUpdaterSwVer, value);
    }

    private void setPeripheralSwVersion(String value) {
        updateValue(mInfoPeripheralSwVer, value);
    }

}
