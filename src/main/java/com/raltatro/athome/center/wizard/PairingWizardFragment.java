/*
 * Drives one wizard step that pairs a peripheral of the type passed in the arguments. It shows
 * type-specific instructions and images, starts the search through a retained headless fragment,
 * and turns that fragment's callbacks into status text, colours and button states. The retained
 * fragment, found by the tag "pairing", keeps the pairing state across configuration changes, so
 * each new view registers itself as the callback and rebuilds its status from getPairingStatus().
 * For types with a pairing button, a Handler-driven step sequence loops an arrow slide, a
 * countdown and a blinking light image while the fragment is resumed. The selection and credential
 * dialogs are recorded in the saved state and rebuilt with the new view.
 */
package com.raltatro.athome.center.wizard;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;

import java.util.ArrayList;
import java.util.List;

public class PairingWizardFragment extends WizardFragment implements PairingWizardRetainFragment.PairingCallbacks
{
    private static final String TAG = "PairingWizardFragment";

    /**
     * Argument key for the PeripheralType this step pairs; it is also put in the bundle handed to
     * the next step on success, together with KEY_UID.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_UID = "uid";
    /**
     * Transition names set on the name text and the light-off image on Lollipop and later, so a
     * shared-element transition can match these two views.
     */
    public static final String PERIPHERAL_NAME_TRANSITION_NAME = "PairingWizardFragment_PERIPHERAL_NAME";
    public static final String PERIPHERAL_IMAGE_TRANSITION_NAME = "PairingWizardFragment_PERIPHERAL_IMAGE";

    /**
     * Saved-state keys: which dialog was open, what the credential fields held, and the uids of
     * the peripherals offered for selection.
     */
    private static final String KEY_SHOW_SELECTION_DIALOG = "showSelectionDialog";
    private static final String KEY_SHOW_CREDENTIALS_DIALOG = "showCredentialsDialog";
    private static final String KEY_CREDENTIALS_DIALOG_USER_NAME = "credentialsDialogUserName";
    private static final String KEY_CREDENTIALS_DIALOG_PASSWORD = "credentialsDialogPassword";
    private static final String KEY_SELECTION_DIALOG_PERIPHERAL_IDS = "selectionDialogPeripheralIds";

    /**
     * Headless fragment that runs search and pairing and outlives this fragment across
     * configuration changes; it is set in onCreateView before anything reads its status.
     */
    private PairingWizardRetainFragment mPairingFragment;
    private PeripheralType mPeripheralType;

    private TextView mPeripheralNameText;

    private ProgressBar mPairingProgress;
    private Button mPairingCancelDoneButton;
    private Button mPairingRetryButton;

    private TextView mPairingStatusText;
    private View mPairingStatusView;
    private View mPairingStatusInnerView;

    private TextView mPeripheralInstructionText;

    private ImageView mPeripheralImageLightOn;
    private ImageView mPeripheralImageLightOff;

    /**
     * Orientation read when the view is built; in landscape the status colour goes on the inner
     * status view, otherwise on the outer one.
     */
    private int mOrientation;

    // --- ANIMATION 
    private View mArrowView;
    private TextView mTimerTv;

    /**
     * True when the peripheral type has a pairing button; set by setPeripheralUI and read in
     * onResume to start or stop the guiding animation.
     */
    private boolean mArrowAnimation;
    /**
     * Display density, used to turn the 30 dp arrow slide into pixels.
     */
    private float mDensity;

    private Handler mAnimationHandler = new Handler();
    /**
     * Index of the next animation step; run() executes the step and then increments it, so a step
     * that posts the runnable has scheduled the following index.
     */
    private int mAnimationCurrentStep = 0;

    /**
     * Each run executes one step and advances the index; the steps reschedule this runnable
     * themselves, except step 1, which leaves that to mDoorAnimatorListener.
     */
    private Runnable mAnimationRunnable = new Runnable() {

        @Override
        public void run() {
            doAnimatioStep();
            mAnimationCurrentStep++;
        }
    };

    /**
     * Attached only to the downward arrow slide of step 1; when that slide ends it posts the
     * runnable, so the countdown starts only after the arrow has moved.
     */
    Animator.AnimatorListener mDoorAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimationHandler.post(mAnimationRunnable);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };


    // --- LIFECYCLE MANAGEMENT

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDensity = this.getResources().getDisplayMetrics().density;
        View v = inflater.inflate(R.layout.wizard_step_pairing, null);

        mPeripheralNameText = (TextView) v.findViewById(R.id.textview_peripheral_name);
        mPairingStatusText= (TextView) v.findViewById(R.id.pairing_status_text);
        mPeripheralInstructionText = (TextView) v.findViewById(R.id.pairing_instruction_text);

        mPeripheralImageLightOn = (ImageView) v.findViewById(R.id.peripheral_image_light_on);
        mPeripheralImageLightOff = (ImageView) v.findViewById(R.id.peripheral_image_light_off);

        mPairingCancelDoneButton = (Button) v.findViewById(R.id.pairing_cancel_done_button);
        mPairingRetryButton = (Button) v.findViewById(R.id.pairing_retry_button);
        mPairingProgress = (ProgressBar) v.findViewById(R.id.pairing_progress);
        mPairingStatusView = v.findViewById(R.id.pairing_status_view_outer);

        mArrowView = v.findViewById(R.id.door_light_arrow);
        mTimerTv= (TextView) v.findViewById(R.id.timer);

        // Without arguments the type stays unset, and neither the instructions nor mArrowAnimation
        // are filled in.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mPeripheralType = (PeripheralType)bundle.getSerializable(KEY_TYPE);

            setPeripheralUI(mPeripheralType);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPeripheralNameText.setTransitionName(PairingWizardFragment.PERIPHERAL_NAME_TRANSITION_NAME);
            mPeripheralImageLightOff.setTransitionName(PairingWizardFragment.PERIPHERAL_IMAGE_TRANSITION_NAME);
        }

        // One button with three roles: before the first start it starts pairing; after a failure
        // it unpairs any peripheral already found and returns to the previous step; after success
        // it hands the type and the found peripheral's uid to the next step.
        mPairingCancelDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPairingFragment.getIsFirstStart())//Start
                    startPairing();
                else//stop
                {
                    if(!mPairingFragment.getIsSuccess()){//Failed
                        if(mPairingFragment.getPeripheralFound()!=null)
                            mPairingFragment.getPeripheralFound().requestUnpair();
                        goToPreviousStep();
                    }
                    else{//SUCCESS
                        Bundle b = new Bundle();
                        b.putSerializable(KEY_TYPE, mPeripheralType);
                        b.putString(KEY_UID, mPairingFragment.getPeripheralFound().getUid());
                        goToNextStep(b);
                    }
                }

            }
        });

        mPairingRetryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPairing();
            }
        });

        FragmentManager fm = getActivity().getFragmentManager();
        mPairingFragment = (PairingWizardRetainFragment) fm.findFragmentByTag("pairing");
        // If the Fragment is non-null, then it is currently being retained across a configuration change.
        if (mPairingFragment == null) {
            Log.d("pwizard","is null");
            // Created once per pairing session and added without a view; clean() removes it when
            // the wizard cleans up this step.
            mPairingFragment = new PairingWizardRetainFragment(this);
            fm.beginTransaction().add(mPairingFragment,"pairing").commit();
        }
        // Runs on both paths, so a retained fragment reports to this new instance instead of the
        // one whose view was destroyed.
        mPairingFragment.setCallback(this);

        // The orientation must be set, and the inner view found, before retainStatus, because the
        // restored error and success handlers choose the coloured view by orientation.
        mOrientation = this.getResources().getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) { 
            mPairingStatusInnerView = v.findViewById(R.id.pairing_status_view_inner);
        }

        // Rebuilds the status area from the retained fragment's state; for example, after a
        // rotation while searching it shows the searching text and hides the cancel/done button.
        retainStatus();
        
        // Dialogs that were open at save time are reopened with their former content; uids no
        // longer known to PeripheralManager are dropped from the selection list.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_SHOW_SELECTION_DIALOG, false)) {
                String[] peripheralIds = savedInstanceState.getStringArray(KEY_SELECTION_DIALOG_PERIPHERAL_IDS);
                mSelectionPeripheralList = new ArrayList<>(peripheralIds.length);
                for (String id : peripheralIds) {
                    IPeripheral p = PeripheralManager.getInstance().getPeripheralByUid(id);
                    if (p != null) {
                        mSelectionPeripheralList.add(p);
                        // Each call after the first finds the dialog showing and swaps in an
                        // adapter built from the list so far, so the dialog ends up listing every
                        // restored peripheral.
                        askUserToSelectPeripheral(mSelectionPeripheralList);
                    }
                }
            }

            if (savedInstanceState.getBoolean(KEY_SHOW_CREDENTIALS_DIALOG, false)) {
                String userName = savedInstanceState.getString(KEY_CREDENTIALS_DIALOG_USER_NAME, "");
                String password = savedInstanceState.getString(KEY_CREDENTIALS_DIALOG_PASSWORD, "");
                // Empty saved values leave the fields blank, since askUserToEnterCredentials fills
                // only non-empty initial text.
                askUserToEnterCredentials(userName, password);
            }
        }

        return v;
    }

    @Override
    public void clean() {
        // Removes the retained pairing fragment so its state does not carry over once the wizard
        // has cleaned up this step.
        if (mPairingFragment != null)
            getActivity().getFragmentManager().beginTransaction().remove(mPairingFragment).commit();
    }

    @Override
    public boolean mustBeSkippedWhenBack(){
        // Always true, so going back from a later step passes over pairing instead of returning to
        // it.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only uids are stored; onCreateView resolves them back to peripherals through
        // PeripheralManager.
        if (mSelectionDialog != null && mSelectionDialog.isShowing()) {
            outState.putBoolean(KEY_SHOW_SELECTION_DIALOG, true);

            String[] peripheralIds = new String[mSelectionPeripheralList.size()];
            for (int i = 0; i < mSelectionPeripheralList.size(); i++) {
                peripheralIds[i] = mSelectionPeripheralList.get(i).getUid();
            }
            outState.putStringArray(KEY_SELECTION_DIALOG_PERIPHERAL_IDS, peripheralIds);
        }

        if (mCredentialsDialog != null && mCredentialsDialog.isShowing() ) {
            outState.putBoolean(KEY_SHOW_CREDENTIALS_DIALOG, true);
            // Values are trimmed, the same way the OK button trims them before sending
            // credentials.
            if (mEditUserName != null) {
                outState.putString(KEY_CREDENTIALS_DIALOG_USER_NAME, mEditUserName.getText().toString().trim());
            }

            if (mEditPassword != null) {
                outState.putString(KEY_CREDENTIALS_DIALOG_PASSWORD, mEditPassword.getText().toString().trim());
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The sequence restarts at step 0 on every resume; for types without a pairing button the
        // arrow and timer stay hidden and no step is left pending.
        if (mArrowAnimation) {
            mArrowView.setVisibility(View.VISIBLE);
            mAnimationCurrentStep = 0;
            mAnimationHandler.post(mAnimationRunnable);

        }
        else {
            mArrowView.setVisibility(View.INVISIBLE);
            mTimerTv.setVisibility(View.INVISIBLE);
            mAnimationHandler.removeCallbacks(mAnimationRunnable);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the slide and drops pending steps; onResume restarts the sequence from step 0.
        mArrowView.animate().cancel();
        mAnimationHandler.removeCallbacks(mAnimationRunnable);
    }

    @Override
    public void onDestroyView()
    {
        // Open dialogs were recorded in onSaveInstanceState and are rebuilt with the new view.
        if (mSelectionDialog != null && mSelectionDialog.isShowing()) {
            // Dismissing here keeps a dialog from outliving the view and activity it was built on.
            mSelectionDialog.dismiss();
        }
        if (mCredentialsDialog != null && mCredentialsDialog.isShowing()) {
            mCredentialsDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Resets the status area to its searching look and hides both buttons; the retained fragment
     * then reports progress through the callbacks below.
     */
    private void startPairing() {
        setSearchingText(mPeripheralType);
        mPairingStatusView.setVisibility(View.VISIBLE);
        mPairingProgress.setVisibility(View.VISIBLE);
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPairingStatusInnerView.setBackgroundColor(Color.WHITE);
        } else {
            mPairingStatusView.setBackgroundColor(Color.WHITE);
        }
        mPairingStatusText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Only FOSCAM_CAM asks the user to pick among the found devices and to log in; every other
        // type pairs without either dialog.
        mPairingFragment.setUserSelectsPeripheral(mPeripheralType == PeripheralType.FOSCAM_CAM);
        mPairingFragment.setNeedAuth(mPeripheralType == PeripheralType.FOSCAM_CAM);
        mPairingFragment.startSearching(mPeripheralType);
        mPairingCancelDoneButton.setVisibility(View.GONE);
        mPairingRetryButton.setVisibility(View.GONE);
    }

    /**
     * Fills the name, instruction text and on/off images for the type. RFY_PLUG and RFY_SHUTTER
     * keep the layout's defaults, and a type without a case throws IllegalArgumentException whose
     * message ends with the type.
     */
    private void setPeripheralUI(PeripheralType peripheralType) {
        mPeripheralNameText.setText(peripheralType.getDisplayNameResId());

        switch (peripheralType) {
            case WEATHER_TAG:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_weather);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_weather_off_largew);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_weather_on_largew);
                break;

            case CAMERA_BALL:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_camball);
                mPeripheralImageLightOff.setImageResource(R.drawable.test_off);
                mPeripheralImageLightOn.setImageResource(R.drawable.test_on);
                break;

            case PRESENCE_BALL:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_presenceball);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_presence_off_largew);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_presence_on_largew);
                break;

            case MOTION_TAG:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_motion);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_motion_off_largew);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_motion_on_largew);
                break;

            case SIREN_TAG:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_siren);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_siren_off_largew);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_siren_on_largew);
                break;
            case SWITCH_TAG:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_switch);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_light_off_largew);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_light_on_largew);
                break;


            case BULB:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_bulb);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_hue_lightbox);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_hue_lightbox);
                break;

            case RFY_PLUG:
            break;
            case RFY_SHUTTER:
                break;

            case COLOR_BULB:
                mPeripheralInstructionText.setText(R.string.pairing_instruction_bulb);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_hue_lightbox);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_hue_lightbox);
                break;

            case FOSCAM_CAM:
            	mPeripheralInstructionText.setText(R.string.pairing_instruction_foscam);
                mPeripheralImageLightOff.setImageResource(R.drawable.ic_camera_wifi_small);
                mPeripheralImageLightOn.setImageResource(R.drawable.ic_camera_wifi_small);
            	break;

            default:
                throw new IllegalArgumentException(getString(R.string.wizard_peripheral_type_unsupported) + peripheralType);
        }
        mArrowAnimation =(peripheralType.hasPairingButton()); 
    }

    /**
     * One step of a looping sequence of about 12.4 s per cycle: step 0 shows the light off and
     * waits 1000 ms; step 1 slides the arrow down over 1000 ms; steps 2 to 6 count at 800 ms each
     * (4000 ms); steps 7 to 22 alternate light on and off every 400 ms (6400 ms); step 23 falls
     * into default and restarts.
     */
    private void doAnimatioStep() {
        switch (mAnimationCurrentStep)
        {
            case 0:
                // Posted before run() increments the index, so this callback runs step 1.
                mAnimationHandler.postDelayed(mAnimationRunnable, 1000);
                mArrowView.setTranslationY(0);
                mTimerTv.setVisibility(View.INVISIBLE);
                mPeripheralImageLightOn.setVisibility(View.INVISIBLE);
                mPeripheralImageLightOff.setVisibility(View.VISIBLE);
                break;

            case 1:
                // No delay is posted here; mDoorAnimatorListener posts step 2 when the slide ends.
                mArrowView.animate()
                .translationY(30 * mDensity)
                .setDuration(1000)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(mDoorAnimatorListener)
                .start();
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Step 2 shows "1s" and step 6 shows "5s".
                mTimerTv.setText((mAnimationCurrentStep - 1 ) + "s");
                mTimerTv.setVisibility(View.VISIBLE);
                mAnimationHandler.postDelayed(mAnimationRunnable, 800);
            break;

            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
                // Starts the upward slide while the arrow is still lowered; the null listener
                // replaces mDoorAnimatorListener, so this slide posts no extra step.
                if (mArrowView.getTranslationY() != 0) {
                    mArrowView.animate()
                    .translationY(0)
                    .setDuration(1000)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();
                }
                mTimerTv.setVisibility(View.INVISIBLE);
                mPeripheralImageLightOn.setVisibility(View.VISIBLE);
                mPeripheralImageLightOff.setVisibility(View.INVISIBLE);
                mAnimationHandler.postDelayed(mAnimationRunnable, 400);
                break;

            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 22:
                mTimerTv.setVisibility(View.INVISIBLE);
                mPeripheralImageLightOn.setVisibility(View.INVISIBLE);
                mPeripheralImageLightOff.setVisibility(View.VISIBLE);
                mAnimationHandler.postDelayed(mAnimationRunnable, 400);
            break;

            default:
                // Reached at step 23; resetting to 0 and running step 0 directly lets run() then
                // increment to 1, so the loop continues without a gap.
                mAnimationCurrentStep = 0;
                doAnimatioStep();
                break;
        }
    }


    // --- PAIRING CALLBACK


    @Override
    public void onOneFound(String message) {
        // The isDetached check skips UI updates when a callback arrives while this fragment is
        // detached; a rebuilt view picks up the state through retainStatus.
        if(!isDetached()){
            mPairingStatusText.setText(message);
            mPairingStatusText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    //Store here to have access out of callback
    private List<IPeripheral> mSelectionPeripheralList;
    private AlertDialog mSelectionDialog;


    @Override
    public void askUserToSelectPeripheral(final List<IPeripheral> peripherals) {
        // Stored before the detached check, so the click handler and onSaveInstanceState index the
        // latest list.
        mSelectionPeripheralList = peripherals;
        if(!isDetached())
        {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
            for (IPeripheral p : mSelectionPeripheralList) {
                adapter.add(p.getName());
            }
            // An open dialog gets the new adapter instead of a second dialog, so repeated calls
            // refresh the same list.
            if (mSelectionDialog != null && mSelectionDialog.isShowing()) {
                mSelectionDialog.getListView().setAdapter(adapter);
            }
            else {
                mSelectionDialog = new AlertDialog.Builder(getActivity()).setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "onClick "+which);
                                // The bound check keeps a click from indexing past the end of the
                                // stored list.
                                if(mPairingFragment!=null && which < mSelectionPeripheralList.size())
                                    mPairingFragment.selectPeripheralToPair(mSelectionPeripheralList.get(which));
                            }
                        }).setTitle(R.string.pairingaskforselect).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goToPreviousStep();
                            }
                        }).setCancelable(false).create();
                mSelectionDialog.show();
            }
		}
    }


    private AlertDialog mCredentialsDialog;
    private EditText mEditUserName;
    private EditText mEditPassword;

    @Override
    public void askUserToEnterCredentials(String initialUserName, String initialPassword) {
        if(!isDetached())
        {
            // A dialog already open is replaced, and the field references are rebound to the new
            // layout.
            if (mCredentialsDialog != null && mCredentialsDialog.isShowing()) {
                mCredentialsDialog.dismiss();
            }

            final Context context = getActivity();
            final View view = LayoutInflater.from(context).inflate(R.layout.wizard_login, null);
            mEditUserName = (EditText) view.findViewById(R.id.editTextUserName);
            if (!initialUserName.isEmpty())
                mEditUserName.setText(initialUserName);
            mEditPassword = (EditText) view.findViewById(R.id.editTextPassword);
            if (!initialPassword.isEmpty())
                mEditPassword.setText(initialPassword);
            final Resources res = context.getResources();


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pairingaskforlogin);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    goToPreviousStep();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // will override this behavior afterwards
                }
            });


            mCredentialsDialog = builder.create();
            mCredentialsDialog.show();

            // get positive button to override its default behavior
            Button b = mCredentialsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Set after show() because the dialog creates its buttons only then; replacing the
            // listener also drops the default dismiss, so the dialog stays open while the user
            // name is empty.
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userName = mEditUserName.getText().toString().trim();
                    String password = mEditPassword.getText().toString().trim();
                    // Only the user name is required; an empty password is passed on as is.
                    if (userName.isEmpty()) {
                        mEditUserName.setError(res.getString(R.string.missing_elements));
                    } else {  // filled
                        Log.d(TAG, "send Credentials - user name [" + userName + "]");

                        mPairingFragment.setAuth(userName, password);
                        mCredentialsDialog.dismiss();
                    }
                }
            });

            // Done on either field runs the same validation as the OK button.
            mEditUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        mCredentialsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        handled = true;
                    }
                    return handled;
                }
            });

            mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        mCredentialsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
	}

    @Override
    public void onNotFound() {
        if(!isDetached())
        {
            // Not found, timeout and failed share one error look: error background on the view
            // chosen by orientation, centred text, no progress bar, and cancel plus retry buttons.
            String statusMessageFormat = getString(R.string.pairing_not_found);
            String periphDisplayName = getString(mPeripheralType.getDisplayNameResId());
            mPairingStatusText.setText(String.format(statusMessageFormat, periphDisplayName));
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mPairingStatusInnerView.setBackgroundColor(getResources().getColor(R.color.pairing_status_error_background));
            } else {
                mPairingStatusView.setBackgroundColor(getResources().getColor(R.color.pairing_status_error_background));
            }
            mPairingStatusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mPairingProgress.setVisibility(View.GONE);
            mPairingCancelDoneButton.setText(android.R.string.cancel);
            mPairingCancelDoneButton.setVisibility(View.VISIBLE);
            mPairingRetryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimeout() {
        if(!isDetached())
        {
            mPairingStatusText.setText(R.string.pairing_timeout);
            mPairingStatusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mPairingStatusInnerView.setBackgroundColor(getResources().getColor(R.color.pairing_status_error_background));
            } else {
                mPairingStatusView.setBackgroundColor(getResources().getColor(R.color.pairing_status_error_background));
            }
            mPairingProgress.setVisibility(View.GONE);
            mPairingCancelDoneButton.setText(android.R.string.cancel);
            mPairingCancelDoneButton.setVisibility(View.VISIBLE);
            mPairingRetryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairing and authentication hide cancel/done but leave the progress bar showing, so the step
     * cannot be left from this button midway.
     */
    @Override
    public void onPairing() {
        if(!isDetached())
        {
            mPairingStatusText.setText(R.string.pairing_pairing);
            mPairingStatusText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mPairingCancelDoneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess() {
        if(!isDetached())
        {
            mPairingStatusText.setText(R.string.pairing_success);
            mPairingStatusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mPairingStatusInnerView.setBackgroundColor(getResources().getColor(R.color.pairing_status_success_background));
            } else {
                mPairingStatusView.setBackgroundColor(getResources().getColor(R.color.pairing_status_success_background));
            }
            mPairingProgress.setVisibility(View.GONE);
            // With the OK label, the button's click handler sees getIsSuccess() and moves on to
            // the next step.
            mPairingCancelDoneButton.setText(android.R.string.ok);
            mPairingCancelDoneButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailed() {
        if(!isDetached())
        {
            mPairingStatusText.setText(R.string.pairing_failed);
            mPairingStatusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mPairingStatusInnerView.setBackgroundColor(getResources().getColor(R.color.pairing_status_error_background));
            } else {
                mPairingStatusView.setBackgroundColor(getResources().getColor(R.color.pairing_status_error_background));
            }
            mPairingProgress.setVisibility(View.GONE);
            mPairingCancelDoneButton.setText(android.R.string.cancel);
            mPairingCancelDoneButton.setVisibility(View.VISIBLE);
            mPairingRetryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAuthentification() {
        if(!isDetached())
        {
            mPairingStatusText.setText(R.string.pairing_process_authentification);
            mPairingStatusText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mPairingCancelDoneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the searching message with the type's localised name; used by startPairing and
     * retainStatus.
     */
    private void setSearchingText(PeripheralType type) {
        String statusFormat = getString(R.string.pairing_searching);
        String displayName = getString(type.getDisplayNameResId());
        mPairingStatusText.setText(String.format(statusFormat, displayName));
    }

    /**
     * Maps the retained fragment's status onto the fresh view, reusing the callback handlers for
     * the states they cover; NOT_START hides the status area so only the start button shows, and
     * FOUND sets only the found text without touching buttons or colours.
     */
    private void retainStatus() {
        switch (mPairingFragment.getPairingStatus()) {
            case NOT_START:
                mPairingStatusView.setVisibility(View.GONE);
                break;

            case SEARCHING:
                mPairingStatusView.setVisibility(View.VISIBLE);
                setSearchingText(mPeripheralType);
                mPairingCancelDoneButton.setVisibility(View.GONE);
                break;

            case FOUND:
                mPairingStatusView.setVisibility(View.VISIBLE);
                String format = getString(R.string.pairing_found);
                String s = getString(mPeripheralType.getDisplayNameResId());
                mPairingStatusText.setText(String.format(format, s));
                break;

            case NOT_FOUND:
                mPairingStatusView.setVisibility(View.VISIBLE);
                onNotFound();
                break;

            case TIME_OUT:
                mPairingStatusView.setVisibility(View.VISIBLE);
                onTimeout();
                break;

            case PAIRING:
                mPairingStatusView.setVisibility(View.VISIBLE);
                onPairing();
                break;

            case SUCCESS:
                mPairingStatusView.setVisibility(View.VISIBLE);
                onSuccess();
                break;

            case FAILED:
                mPairingStatusView.setVisibility(View.VISIBLE);
                onFailed();
                break;

            // The credentials dialog itself is not reopened here; it comes back through the
            // saved-state path in onCreateView.
            case NEED_AUTH:
                mPairingStatusView.setVisibility(View.VISIBLE);
                onAuthentification();
                break;
        }
    }
}
