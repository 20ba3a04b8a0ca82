/*
 * Drives pairing of an RF433 emitter (PIR, remote control or weather sensor) through the states
 * INIT, LISTENING, PAIRING and PAIRED. Pressing Pair asks PeripheralManager to listen and starts a
 * progress timer. Peripheral-list callbacks then take the first new peripheral of the chosen type,
 * request pairing, and confirm success once it reports paired. A failed config callback or the
 * timer reaching 100% returns to INIT. The brand, emitter type and name are static fields set in
 * setupIdentifier and reused for the start and stop listen calls. Once paired, Next passes type
 * and uid on to the next step.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPeripheral.Status;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.RF433EmitterPeripheral;
import com.raltatro.athome.center.model.impl.RF433EmitterPeripheral.Rf433Brand;
import com.raltatro.athome.center.model.impl.RF433EmitterPeripheral.Rf433EmitterType;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.utils.ProgressButton;

import java.util.ArrayList;

public class Rf433EmitterWizardFragment extends WizardFragment
                                        implements PeripheralManager.PeripheralListListener,
                                                   PeripheralManager.Rf433EmitterConfigListener {
    private static final String TAG = "Rf433EmitterWizardFragment";

    /**
     * This is the whole listen window in milliseconds. With 5000 the timer ticks every 5000/100*5
     * = 250 ms and reaches 100% after 20 ticks.
     */
    private static final long ACQUIRE_TIME = 5000; /* 5s */

    private static final RF433EmitterPeripheral.Rf433Brand sBrand = Rf433Brand.BLYSS;
    /**
     * These static fields are shared by every instance. setupIdentifier sets sType and sName
     * during onCreateView, before any listen or stop call uses them.
     */
    private static Rf433EmitterType sType;
    private static String sName;

    /**
     * Each transition method checks that it starts from the state before it and throws
     * IllegalStateException otherwise.
     */
    enum State {
        INIT,
        LISTENING,
        PAIRING,
        PAIRED
    }
    private State mState = State.INIT;

    private TextView mHowTo;
    private Button mNextButton;
    private ProgressButton mPairButton;

    private ProgressUpdateTask mProgressButtonUpdateTask;

    private IPeripheral mPeripheral;

    private PeripheralType mPeripheralType;

    /**
     * This stays null until Next is clicked with a found peripheral, so getResultBundle returns
     * null before that.
     */
    private Bundle resultBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wizard_rf433_emitter, null);

        mHowTo = (TextView) v.findViewById(R.id.how_to);
        mPairButton = (ProgressButton) v.findViewById(R.id.pair);
        mPairButton.setProgressColor(getResources().getColor(R.color.green));

        mPairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen();
            }
        });

        mNextButton = (Button) v.findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateUi enables Next only in PAIRED, and this guard also requires a peripheral
                // with a uid before advancing.
                if (mPeripheral != null && mPeripheral.getUid() != null) {
                    resultBundle = new Bundle();
                    resultBundle.putSerializable("type", mPeripheralType);
                    resultBundle.putString("uid", mPeripheral.getUid());
                    goToNextStep(resultBundle);
                }
            }
        });

        // The task is created here so that onStart and onStop, which run after the view exists,
        // can use it.
        mProgressButtonUpdateTask = new ProgressUpdateTask(mPairButton, ACQUIRE_TIME);

        // The "type" argument must be a PeripheralType. Its identifier picks the emitter
        // configuration, and an unknown one throws.
        String peripheralIdentifier = ((PeripheralType)getArguments()
                .getSerializable("type"))
                .getIdentifier();
        setupIdentifier(v, peripheralIdentifier);

        // Both listeners are registered here and removed in onDestroy, so callbacks can arrive as
        // long as the fragment lives.
        PeripheralManager.getInstance().addPeripheralListListener(this);
        PeripheralManager.getInstance().addRf433EmitterConfigtListener(this);

        updateUi();

        return v;
    }

    @Override
    public void onDestroy() {
        PeripheralManager.getInstance().removePeripheralListListener(this);
        PeripheralManager.getInstance().removeRf433EmitterConfigListener(this);

        // stop listening if still.
        if (mState != State.INIT) {
            PeripheralManager.getInstance().rf433EmitterListen(sBrand, sType, sName, false);
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Cancelling resets the button progress to 0 and drops pending ticks. onStart restarts
        // from 0 only while LISTENING, so the full window starts over after returning.
        mProgressButtonUpdateTask.cancel();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mState == State.LISTENING) {
            mProgressButtonUpdateTask.start(0);
        }
    }

    private void setupIdentifier(View v, String identifier) {
        int howToStringId;
        int imageId;
        int nameId;
        int refId;
        int urlId;
        // Identifiers are compared as strings. Each branch sets the emitter type, the peripheral
        // type, the name and four resource ids for the view.
        if (PeripheralType.RF433_PIR.getIdentifier().equals(identifier)) {
            sType = Rf433EmitterType.RF433_EMITTER_PIR;
            mPeripheralType = PeripheralType.RF433_PIR;
            sName = getString(R.string.rf433_emitter_blyss_pir_name);
            howToStringId = R.string.pir_how_to;
            imageId = R.drawable.img_ctrl_sensor_pir;
            nameId = R.string.pir_name;
            refId = R.string.pir_ref;
            urlId = R.string.pir_url;
        } else if (PeripheralType.RF433_REMOTE_CONTROL.getIdentifier().equals(identifier)) {
            sType = Rf433EmitterType.RF433_EMITTER_REMOTE;
            mPeripheralType = PeripheralType.RF433_REMOTE_CONTROL;
            sName = getString(R.string.rf433_emitter_blyss_remote_name);
            howToStringId = R.string.remote_how_to;
            imageId = R.drawable.img_ctrl_old_remote;
            nameId = R.string.remote_name;
            refId = R.string.remote_ref;
            urlId = R.string.remote_url;
        } else if (PeripheralType.RF433_WEATHER.getIdentifier().equals(identifier)) {
            sType = Rf433EmitterType.RF433_EMITTER_WEATHER;
            mPeripheralType = PeripheralType.RF433_WEATHER;
            sName = getString(R.string.rf433_emitter_blyss_wheather_name);
            howToStringId = R.string.weather_how_to;
            imageId = R.drawable.img_sensor_temperature;
            nameId = R.string.weather_name;
            refId = R.string.weather_ref;
            urlId = R.string.weather_url;
        } else {
            // An unrecognised identifier aborts view creation.
            throw new IllegalArgumentException(TAG + " Invalid periopheral identifier: " + identifier);
        }
        ((ImageView) v.findViewById(R.id.image)).setImageResource(imageId);
        ((TextView) v.findViewById(R.id.name)).setText(nameId);
        ((TextView) v.findViewById(R.id.reference)).setText(refId);
        ((TextView) v.findViewById(R.id.url)).setText(urlId);
        mHowTo.setText(howToStringId);
    }

    @Override
    public Bundle getResultBundle() {
        return resultBundle;
    }

    /**
     * Only INIT enables Pair, so listen() can't be triggered again from the button while a session
     * runs. Only PAIRED enables Next.
     */
    private void updateUi() {
        switch (mState) {
        case INIT:
            mPairButton.setEnabled(true);
            mPairButton.setText(R.string.wizard_pair);
            mPairButton.setProgress(0);
            mNextButton.setEnabled(false);
            break;
        case LISTENING:
            mPairButton.setEnabled(false);
            mPairButton.setText(R.string.wizard_listening);
            mNextButton.setEnabled(false);
            break;
        case PAIRING:
            mPairButton.setEnabled(false);
            mPairButton.setText(R.string.wizard_pairing);
            mNextButton.setEnabled(false);
            break;
        case PAIRED:
            mPairButton.setEnabled(false);
            mPairButton.setText(R.string.wizard_paired);
            mNextButton.setEnabled(true);
            break;
        }
    }

    /**
     * Start listening, from init, to listen.
     */
    private void listen() {
        Log.d(TAG, "listen");
        // Reached only from the Pair button, which updateUi enables only in INIT.
        if (mState != State.INIT) {
            throw new IllegalStateException("listen() can not be called in this state:"+ mState);
        }
        mState = State.LISTENING;
        updateUi();

        // start listening.
        PeripheralManager.getInstance().rf433EmitterListen(sBrand, sType, sName, true);
        mProgressButtonUpdateTask.start(0);
    }

    /**
     * pair, from listen, to pairing. Pairing is done by using regular peripheral pairing API and once
     *   paired, the paired status will be update via the peripheral list listener.
     */
    private void pair() {
        Log.d(TAG, "pair");
        if (mState != State.LISTENING) {
            throw new IllegalStateException("pair() can not be called in this state:"+ mState);
        }
        mState = State.PAIRING;
        updateUi();

        // mPeripheral was set by onPeripheralCountChanged just before it called pair().
        mPeripheral.requestPair();
    }

    /**
     * success, from pairing, to paired.
     */
    private void success() {
        Log.d(TAG, "success");
        if (mState != State.PAIRING) {
            throw new IllegalStateException("success() can not be called in this state:"+ mState);
        }
        mState = State.PAIRED;
        updateUi();

        // getActivity() is used here and in the timeout path as the Toast context.
        Toast.makeText(getActivity(), R.string.wizard_paired, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRf433EmitterConfigChanged(Rf433Brand brand, Rf433EmitterType type,
            String name, boolean result) {
        Log.d(TAG, "onRf433EmitterConfigChanged brand=" + brand + " type=" + type + " name="
                + name + "result=" + result);

        // Only failures are handled here. A successful result is ignored, because progress comes
        // from the peripheral-list callback.
        if (result == false) {
            mProgressButtonUpdateTask.cancel();
            Toast.makeText(getActivity(), R.string.wizard_error, Toast.LENGTH_LONG).show();
            mState = State.INIT;
            updateUi();
        }
    }

    @Override
    public void onPeripheralCountChanged(int peripheralsCount, int pairedPeripheralsCount, boolean listIsComplete) {
        // In LISTENING a complete list is searched for new peripherals of the wizard's type.
        // Incomplete lists are ignored in both states.
        if (mState == State.LISTENING) {
            if (listIsComplete) {
                ArrayList<IPeripheral> peripheralList = PeripheralManager.getInstance().filterPeripherals(
                        PeripheralFilters.CONDITION_NEW_AND_TYPE, mPeripheralType);
                if (peripheralList != null && !peripheralList.isEmpty()) {
                    // If several new peripherals match, the first in the filtered list is taken.
                    mPeripheral = peripheralList.get(0);
                    Log.d(TAG, "onPeripheralCountChanged: found new " + mPeripheral.getUid());
                    // The timer is cancelled before pairing, so the timeout can't send the state
                    // back to INIT while pairing runs.
                    mProgressButtonUpdateTask.cancel();
                    pair();
                } else {
                    Log.e(TAG, "onPeripheralCountChanged: found no peripheral of type " + mPeripheralType);
                }
            }
        } else if (mState == State.PAIRING) {
            if (listIsComplete) {
                ArrayList<IPeripheral> peripheralList = PeripheralManager.getInstance().filterPeripherals(
                        PeripheralFilters.CONDITION_WITH_TYPE, mPeripheralType);
                // Matching relies on the list's contains. A match that is not yet paired is simply
                // left for a later callback to confirm.
                if (peripheralList.contains(mPeripheral)) {
                    Log.d(TAG, "onPeripheralCountChanged: found " + mPeripheral.getUid());
                    if (mPeripheral.isPaired()) {
                        Log.d(TAG, "onPeripheralCountChanged: it is paired: " + mPeripheral.getUid());
                        success();
                    }
                }
            }
        }
    }

    /**
     * Uses delayed Handler messages as a repeating timer that fills the ProgressButton and ends
     * the listen window at 100%.
     */
    private class ProgressUpdateTask extends Handler {
        private static final int MSG_UPDATE_PERCENT = 0;
        private final long mTimePercent;
        private static final int PERCENT_PER_ITERATE = 5;

        private ProgressButton mButton;
        private int mProgress;

        public ProgressUpdateTask(ProgressButton button, long totalTime) {
            // Integer division gives milliseconds per percent, for example 5000/100 = 50. Any
            // totalTime below 100 gives 0, making ticks immediate.
            mTimePercent = totalTime / 100;
            mButton = button;
        }

        /**
         * The start value is clamped to 0..100. A start at 100 updates the button but schedules no
         * tick.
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
                sendEmptyMessageDelayed(MSG_UPDATE_PERCENT, mTimePercent * PERCENT_PER_ITERATE);
            }
        }

        public void cancel() {
            if (mButton != null) {
                mButton.setProgress(0);
            }
            // Passing null removes every pending tick message of this handler.
            removeCallbacksAndMessages(null);
        }

        private void update() {
            if (mButton != null) {
                mButton.setProgress(mProgress);
            }
        };

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PERCENT:
                // Each tick adds 5 percent, so from 0 the 20th tick reaches 100 and takes the
                // timeout branch.
                mProgress += PERCENT_PER_ITERATE;
                update();
                if (mProgress < 100) {
                    sendEmptyMessageDelayed(MSG_UPDATE_PERCENT, mTimePercent * PERCENT_PER_ITERATE);
                } else {
                    Log.d(TAG, "stop listening");
                    // Timeout: the manager is told to stop listening, remaining ticks are dropped,
                    // an error is shown and the state returns to INIT.
                    PeripheralManager.getInstance().rf433EmitterListen(sBrand, sType, sName, false);
                    removeCallbacksAndMessages(null);

                    Toast.makeText(getActivity(), R.string.wizard_error, Toast.LENGTH_LONG).show();
                    mState = State.INIT;
                    updateUi();
                }
                break;
            default:
                // unknow message.
                break;
            }
        }
    };
}
