/*
 * Drives the RF433 learning step of a wizard. The user records an "on" code and an "off" code on
 * the peripheral named by the "uid" argument, can replay each one, and may continue only after
 * both recordings succeed. Pressing an acquire button sets that slot's status to REQ_ONGOING, asks
 * the replay feature to record slot 0 or 1, disables the buttons and starts a timed progress fill.
 * The result comes back through the peripheral update listener, which reads the feature's last
 * acquisition result and either marks the slot as learned or restores the button and shows a
 * toast. Statuses, success flags and progress survive recreation through the saved-instance
 * bundle.
 */
package com.raltatro.athome.center.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRf433ReplayFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.utils.ProgressButton;

public class RF433WizardFragmentAcquire extends WizardFragment implements View.OnClickListener {

    /**
     * Expected length of one recording in milliseconds. It only paces the progress fill, reaching
     * 100 percent after 3000 ms, and does not end the acquisition.
     */
    private static final long ACQUIRE_TIME = 3000; // 3s

    private TextView mTextLeft;
    private TextView mTextRight;
    private ProgressButton mAcquireOnButton;
    private ProgressButton mAcquireOffButton;
    private Button mTestOnButton;
    private Button mTestOffButton;
    private Button mNextButton;

    private IPeripheral mPeripheral;
    private PeripheralType mPeripheralType;

    private ProgressUpdateTask mOnButtonUpdateTask;
    private ProgressUpdateTask mOffButtonUpdateTask;

    /**
     * Per-slot request state: REQ_ONGOING while a recording is awaited, then REQ_COMPLETED or
     * REQ_FAILED once the listener has seen the result, and REQ_UNKNOWN until the first attempt.
     */
    private IPeripheral.RequestStatus mStatusAcquireOn = IPeripheral.RequestStatus.REQ_UNKNOWN;
    private IPeripheral.RequestStatus mStatusAcquireOff = IPeripheral.RequestStatus.REQ_UNKNOWN;

    /**
     * True once the slot's recording has completed. The Next button is enabled only when both
     * flags are true, and starting a new recording for a slot resets its flag.
     */
    private boolean mAcquireOnSucceeded = false;
    private boolean mAcquireOffSucceeded = false;

    /**
     * Runs on every peripheral update, so it acts only when a slot is REQ_ONGOING and the feature
     * reports a final result. Any other result leaves the state untouched, and the next update is
     * checked again.
     */
    private final PeripheralUpdateListener mRf433Listener = new PeripheralUpdateListener() {

        @Override
        public void onPeripheralUpdate(IPeripheral peripheral) {

            IRf433ReplayFeature rf433Feature = (IRf433ReplayFeature) peripheral.getFeature(FeatureType.RF433REPLAY);

            if(rf433Feature != null) {

                // The feature exposes a single last result, so the slot it belongs to is inferred
                // from which status is ongoing. The on slot is checked first, and the off slot
                // only when on is not ongoing. Starting a recording disables both acquire buttons,
                // so normally only one slot is ongoing.
                if (mStatusAcquireOn == IPeripheral.RequestStatus.REQ_ONGOING) {
                    IPeripheral.RequestStatus status = rf433Feature.getLastAcquisitionResult();
                    if (status == IPeripheral.RequestStatus.REQ_COMPLETED) {
                        mStatusAcquireOn = status;
                        mAcquireOnSucceeded = true;
                        updateOnButtonIfSucceeded();

                    } else if (status == IPeripheral.RequestStatus.REQ_FAILED) {
                        mStatusAcquireOn = status;
                        enableAllButtons();
                        cancelOnButtonProgress();
                        setAcquireOnButtonText();
                        // The fragment may be detached when an update arrives, in which case the
                        // toast is skipped.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_acquisition_failed, Toast.LENGTH_SHORT).show();
                        }
                    }

                } else if (mStatusAcquireOff == IPeripheral.RequestStatus.REQ_ONGOING) {
                    IPeripheral.RequestStatus status = rf433Feature.getLastAcquisitionResult();
                    if (status == IPeripheral.RequestStatus.REQ_COMPLETED) {
                        mStatusAcquireOff = status;
                        mAcquireOffSucceeded = true;
                        updateOffButtonIfSucceeded();

                    } else if (status == IPeripheral.RequestStatus.REQ_FAILED) {
                        mStatusAcquireOff = status;
                        enableAllButtons();
                        cancelOffButtonProgress();
                        setAcquireOffButtonText();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_acquisition_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_rf433_acquire, container, false);

        mTextLeft = (TextView) view.findViewById(R.id.text_left);
        mTextRight = (TextView) view.findViewById(R.id.text_right);

        mAcquireOnButton = (ProgressButton) view.findViewById(R.id.acquire_on);
        mAcquireOnButton.setProgressColor(getActivity().getResources().getColor(R.color.rf433_green));

        mAcquireOffButton = (ProgressButton) view.findViewById(R.id.acquire_off);
        mAcquireOffButton.setProgressColor(getActivity().getResources().getColor(R.color.rf433_green));

        mTestOnButton = (Button) view.findViewById(R.id.test_on);
        mTestOffButton = (Button) view.findViewById(R.id.test_off);
        mAcquireOnButton.setOnClickListener(this);
        mAcquireOffButton.setOnClickListener(this);
        mTestOnButton.setOnClickListener(this);
        mTestOffButton.setOnClickListener(this);

        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(this);

        // Each task paces a 0 to 100 fill in steps of 5 on its button. Both are created before the
        // restore below, which may restart them.
        mOnButtonUpdateTask = new ProgressUpdateTask(mAcquireOnButton, ACQUIRE_TIME);
        mOffButtonUpdateTask = new ProgressUpdateTask(mAcquireOffButton, ACQUIRE_TIME);

        // Must run before setText, which switches on the type read here, and before any click
        // handler that needs the peripheral.
        loadPeripheral();

        // Reads back the state written by onSaveInstanceState under the same keys. A fill that was
        // part way through resumes from its saved percent and keeps the buttons disabled.
        if (savedInstanceState != null) {
            mStatusAcquireOn = (IPeripheral.RequestStatus) savedInstanceState.getSerializable("mStatusAcquireOn");
            mStatusAcquireOff = (IPeripheral.RequestStatus) savedInstanceState.getSerializable("mStatusAcquireOff");

            restartOnButtonProgress(savedInstanceState.getInt("onButtonProgress"));
            restartOffButtonProgress(savedInstanceState.getInt("offButtonProgress"));

            //if acquisition succeeded/finished, update UI
            mAcquireOnSucceeded = savedInstanceState.getBoolean("mAcquireOnSucceeded");
            // A slot learned before recreation shows its test button again. Next is re-enabled
            // only if both slots were learned.
            if (mAcquireOnSucceeded) {
                mTestOnButton.setVisibility(View.VISIBLE);
            }
            mAcquireOffSucceeded = savedInstanceState.getBoolean("mAcquireOffSucceeded");
            if (mAcquireOffSucceeded) {
                mTestOffButton.setVisibility(View.VISIBLE);
            }
            if (mAcquireOnSucceeded && mAcquireOffSucceeded) {
                mNextButton.setEnabled(true);
            }
        }

        setText();

        return view;
    }


    /**
     * Fills the instruction texts and button labels from the peripheral type: shutters use up/down
     * wording and every other type uses on/off. The hold-remote string receives the same label as
     * both of its format arguments.
     */
    private void setText(){
        final String upDevice;
        final String downDevice;

        switch(mPeripheralType){
            case RF433_SHUTTER: //blind
                upDevice = getString(R.string.wizard_rf433_shutter_up);
                downDevice = getString(R.string.wizard_rf433_shutter_down);
                break;

            default: //plug and other types
                upDevice = getString(R.string.wizard_rf433_generic_on);
                downDevice = getString(R.string.wizard_rf433_generic_off);
        }
        mTextLeft.setText(getString(R.string.wizard_rf433_hold_remote, upDevice, upDevice));
        mTextRight.setText(getString(R.string.wizard_rf433_hold_remote, downDevice, downDevice));
        mAcquireOnButton.setText(getString(R.string.wizard_rf433_button_acquire, upDevice));
        mAcquireOffButton.setText(getString(R.string.wizard_rf433_button_acquire, downDevice));
        mTestOnButton.setText(getString(R.string.wizard_rf433_button_test, upDevice));
        mTestOffButton.setText(getString(R.string.wizard_rf433_button_test, downDevice));
    }

    /**
     * Puts back the on-slot acquire label after acquireOn replaced it with the "acquiring" text,
     * using the same label choice as setText.
     */
    private void setAcquireOnButtonText(){
        final String upDevice;

        switch(mPeripheralType){
            case RF433_SHUTTER: //blind
                upDevice = getString(R.string.wizard_rf433_shutter_up);
                break;

            default: //plug and other types
                upDevice = getString(R.string.wizard_rf433_generic_on);
        }
        mAcquireOnButton.setText(getString(R.string.wizard_rf433_button_acquire, upDevice));
    }

    /**
     * Off-slot counterpart of setAcquireOnButtonText, using the shutter down label or the generic
     * off label.
     */
    private void setAcquireOffButtonText(){
        final String downDevice;

        switch(mPeripheralType){
            case RF433_SHUTTER: //blind
                downDevice = getString(R.string.wizard_rf433_shutter_down);
                break;

            default: //plug and other types
                downDevice = getString(R.string.wizard_rf433_generic_off);
        }
        mAcquireOffButton.setText(getString(R.string.wizard_rf433_button_acquire, downDevice));
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the uid matched no peripheral, no updates are received and every click action below
        // does nothing.
        if (mPeripheral != null) {
            mPeripheral.registerPeripheralUpdateListener(mRf433Listener);
            // Settle an acquisition whose result arrived while the listener was unregistered.
            mRf433Listener.onPeripheralUpdate(mPeripheral);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels and zeroes the progress fills, but the slot status stays REQ_ONGOING.
        // The manual listener call in onStart can then still settle a recording that finished
        // meanwhile.
        cancelOnButtonProgress();
        cancelOffButtonProgress();
        if (mPeripheral != null) {
            mPeripheral.unregisterPeripheralUpdateListener(mRf433Listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Progress, flags and statuses are saved under the keys read in onCreateView. The enum
        // statuses are stored as Serializable values.
        outState.putInt("onButtonProgress", mAcquireOnButton.getProgress());
        outState.putInt("offButtonProgress", mAcquireOffButton.getProgress());
        outState.putBoolean("mAcquireOnSucceeded", mAcquireOnSucceeded);
        outState.putBoolean("mAcquireOffSucceeded", mAcquireOffSucceeded);
        outState.putSerializable("mStatusAcquireOn", mStatusAcquireOn);
        outState.putSerializable("mStatusAcquireOff", mStatusAcquireOff);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.acquire_on:
                Log.d("wizard", "acquire on");
                acquireOn();
                break;
            case R.id.acquire_off:
                acquireOff();
                break;
            case R.id.test_on:
                testOn();
                break;
            case R.id.test_off:
                testOff();
                break;
            case R.id.next:
                // The recorded codes are saved on the feature before moving on, and the next step
                // receives this step's arguments unchanged.
                savePeripheral();
                goToNextStep(getArguments());
                break;
        }
    }

    /**
     * The type is read from the arguments on every call. The peripheral is looked up by uid only
     * if none is held yet, and stays null if the manager knows no such uid.
     */
    private void loadPeripheral(){
        mPeripheralType = (PeripheralType) getArguments().getSerializable("type");
        if(mPeripheral==null){
            String uid = getArguments().getString("uid");
            mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);
        }
    }

    /**
     * Slot 0 holds the on code and slot 1 the off code, for both acquireRf and sendRf.
     */
    private void acquireOn(){
        if(mPeripheral!=null){
            Log.d("wizard", "mPeripheral !=null");
            IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
            if(feature!=null && feature instanceof IRf433ReplayFeature) {
                Log.d("wizard", "acquiring on");
                IRf433ReplayFeature rfFeature = (IRf433ReplayFeature)feature;
                mAcquireOnSucceeded = false;
                // The status is set before acquireRf so that any update following the request is
                // matched to this slot by the listener.
                mStatusAcquireOn = IPeripheral.RequestStatus.REQ_ONGOING;
                rfFeature.acquireRf(0);
                // A new recording voids this slot's earlier result, so Next and the slot's test
                // button are withdrawn until it completes again.
                mNextButton.setEnabled(false);
                mTestOnButton.setVisibility(View.GONE);
                mAcquireOnButton.setText(R.string.wizard_rf433_button_acquiring);
                mOnButtonUpdateTask.start(0);
                // Disabling all four buttons keeps a second recording or a replay from starting
                // while this one is awaited. Only the listener's completed or failed branch
                // re-enables them.
                disableAllButtons();
            }
        }
    }

    /**
     * Off-slot counterpart of acquireOn, recording into slot 1.
     */
    private void acquireOff(){
        if(mPeripheral!=null){
            IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
            if(feature!=null && feature instanceof IRf433ReplayFeature) {
                IRf433ReplayFeature rfFeature = (IRf433ReplayFeature)feature;
                mAcquireOffSucceeded = false;
                mStatusAcquireOff = IPeripheral.RequestStatus.REQ_ONGOING;
                rfFeature.acquireRf(1);
                mNextButton.setEnabled(false);
                mTestOffButton.setVisibility(View.GONE);
                mAcquireOffButton.setText(R.string.wizard_rf433_button_acquiring);
                mOffButtonUpdateTask.start(0);
                disableAllButtons();
            }
        }
    }

    /**
     * Replays the learned on code from slot 0. Nothing happens if the peripheral or the feature is
     * absent.
     */
    private void testOn(){
        if(mPeripheral!=null){
            IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
            if(feature!=null && feature instanceof IRf433ReplayFeature) {
                IRf433ReplayFeature rfFeature = (IRf433ReplayFeature)feature;
                rfFeature.sendRf(0);
            }
        }
    }

    private void testOff(){
        if(mPeripheral!=null){
            IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
            if(feature!=null && feature instanceof IRf433ReplayFeature) {
                IRf433ReplayFeature rfFeature = (IRf433ReplayFeature)feature;
                rfFeature.sendRf(1);
            }
        }
    }

    /**
     * Called after the on slot completed: it stops the fill, re-enables the buttons, restores the
     * label and shows the test button.
     */
    private void updateOnButtonIfSucceeded(){
        cancelOnButtonProgress();
        enableAllButtons();
        setAcquireOnButtonText();
        mTestOnButton.setVisibility(View.VISIBLE);
        // Next needs both slots. For example, with only the on slot learned this check fails and
        // Next stays disabled.
        if (mAcquireOnSucceeded && mAcquireOffSucceeded) {
            mNextButton.setEnabled(true);
        }
    }

    private void updateOffButtonIfSucceeded(){
        cancelOffButtonProgress();
        enableAllButtons();
        setAcquireOffButtonText();
        mTestOffButton.setVisibility(View.VISIBLE);
        if (mAcquireOnSucceeded && mAcquireOffSucceeded) {
            mNextButton.setEnabled(true);
        }
    }

    private void enableAllButtons(){
        mAcquireOnButton.setEnabled(true);
        mAcquireOffButton.setEnabled(true);
        mTestOnButton.setEnabled(true);
        mTestOffButton.setEnabled(true);
    }

    private void disableAllButtons(){
        mAcquireOnButton.setEnabled(false);
        mAcquireOffButton.setEnabled(false);
        mTestOnButton.setEnabled(false);
        mTestOffButton.setEnabled(false);
    }

    /**
     * Asks the feature to persist the recorded codes; only the Next click calls it.
     */
    private void savePeripheral(){
        if(mPeripheral!=null){
            IFeature feature = mPeripheral.getFeature(FeatureType.RF433REPLAY);
            if(feature!=null && feature instanceof IRf433ReplayFeature) {
                IRf433ReplayFeature rfFeature = (IRf433ReplayFeature)feature;
                rfFeature.saveRf();
            }
        }
    }

    /**
     * Progress 0 means no fill was running and 100 means the fill had already finished, so only
     * values in between restart. For example, a saved 40 restarts at 40 and reaches 100 after 12
     * more steps, about 1800 ms.
     */
    private void restartOnButtonProgress(int initProgress) {
        if (initProgress > 0 && initProgress < 100) {
            mOnButtonUpdateTask.start(initProgress);
            disableAllButtons();
        }
    }

    private void restartOffButtonProgress(int initProgress) {
        if (initProgress > 0 && initProgress < 100) {
            mOffButtonUpdateTask.start(initProgress);
            disableAllButtons();
        }
    }

    /**
     * Drops pending fill steps and resets the bar to 0, which is also the value saved to mean
     * nothing is running.
     */
    private void cancelOnButtonProgress() {
        if (mOnButtonUpdateTask != null) {
            mOnButtonUpdateTask.cancel();
        }
        mAcquireOnButton.setProgress(0);
    }

    private void cancelOffButtonProgress() {
        if (mOffButtonUpdateTask != null) {
            mOffButtonUpdateTask.cancel();
        }
        mAcquireOffButton.setProgress(0);
    }

    /**
     * Handler bound to the thread that creates it (the main thread here, from onCreateView). It
     * advances a button's progress with delayed messages it sends to itself.
     */
    private static class ProgressUpdateTask extends Handler {

        private static final int MSG_UPDATE_PERCENT = 0;
        private static final int PERCENT_PER_ITERATE = 5;

        private ProgressButton mButton;
        /**
         * Milliseconds per percent, computed as totalTime / 100, so 3000 ms gives 30 and each 5
         * percent step waits 150 ms. Integer division truncates, so 2550 ms would give 25.
         */
        private final long mTimePercent;
        private int mProgress;

        public ProgressUpdateTask(ProgressButton button, long totalTime) {
            mTimePercent = (totalTime / 100);
            mButton = button;
        }

        /**
         * Clamps the start value to 0 to 100, shows it at once, and schedules the first step
         * unless the bar is already full. Messages pending from an earlier start are not removed
         * here.
         */
        public void start(int startPercent) {
            if (startPercent < 0) {
                mProgress = 0;
            } else if (startPercent >= 100) {
                mProgress = 100;
            } else {
                mProgress = startPercent;
            }
            update();

            if (mProgress < 100) {
                sendEmptyMessageDelayed(MSG_UPDATE_PERCENT, (PERCENT_PER_ITERATE * mTimePercent));
            }
        }

        public void cancel() {
            removeCallbacksAndMessages(null);
        }

        private void update() {
            if (mButton != null) {
                mButton.setProgress(mProgress);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PERCENT:
                    // Each message adds 5 percent and reschedules itself while the bar is below
                    // 100. Starting from 0 that makes 20 steps of 150 ms, 3000 ms in all. Once 100
                    // or more is reached, nothing more is queued.
                    mProgress += PERCENT_PER_ITERATE;
                    update();
                    if (mProgress < 100) {
                        sendEmptyMessageDelayed(MSG_UPDATE_PERCENT, (PERCENT_PER_ITERATE * mTimePercent));
                    } else {
                        removeCallbacksAndMessages(null);
                    }
                    break;
            }
        }
    }
}
