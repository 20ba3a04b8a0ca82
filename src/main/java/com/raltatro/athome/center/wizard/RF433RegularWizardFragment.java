/*
 * Runs the wizard step that gets a new RF433 peripheral of the type passed in the arguments and
 * hands its uid and type to the next step. onCreateView either restores the peripheral from a
 * saved uid, or registers as a peripheral list listener, asks PeripheralManager to create one and
 * arms a ten-second timeout. searchNewRF433Peripheral is shared by the list callback, the timeout
 * and onCreateView, and its first NEW match of the wanted type advances the wizard. While waiting,
 * the creating text is shown and the page dots are hidden. On a match, pending handler callbacks
 * are cleared and the dots come back.
 */
package com.raltatro.athome.center.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.IRF433Peripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.utils.CustomViewPager;
import com.raltatro.athome.lib.protocol.Rf433Type;

public class RF433RegularWizardFragment extends WizardFragment implements PeripheralManager.PeripheralListListener {
    /**
     * Identifier of the PeripheralType from the arguments, compared with PeripheralType
     * identifiers when creating and when searching.
     */
    private String mRf433Type;
    /**
     * Once set, searchNewRF433Peripheral returns false and never advances again;
     * createRF433Peripheral clears it before requesting creation.
     */
    private IRF433Peripheral mPeripheral;

    /**
     * Only the timeout is posted here, so removeCallbacksAndMessages(null) cancels exactly that.
     */
    private Handler mHandler = new Handler();
    private TextView mCreatingText;
    private View mDotsLayout;
    private CustomViewPager mPager;


    /**
     * Sizes mDots; onCreateView fills indices 0 to 3 by hand, so changing it needs matching dot
     * views in the layout.
     */
    private static final int FRAGMENT_NUMBER = 4;
    private static final float DOT_ALPHA_CURRENT_PAGE = 1.0f;
    private static final float DOT_ALPHA_OTHER_PAGE = 0.2f;

    private static final String RF433_DEFAULT_NAME = "RF433 Player";

    private static final long TIMEOUT_THRESHOLD = 10 * 1000L; // 10 seconds in milliseconds

    // keys values
    public static final String EXTRA_KEY_RF433_TYPE = "type";

    /**
     * Posted once per wait, TIMEOUT_THRESHOLD (10 * 1000 = 10000 ms) after the creation request.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Finding here is just a precaution. Timeout should not occur when waiting a new
            // peripheral
            if (searchNewRF433Peripheral()) {
                mHandler.removeCallbacksAndMessages(null);
                mCreatingText.setVisibility(View.GONE);
                mDotsLayout.setVisibility(View.VISIBLE);
            } else {
                // The dots stay invisible and nothing is rescheduled, so only a later list change
                // can still find the peripheral.
                mCreatingText.setText(R.string.rf433_not_found);
            }
        }
    };

    private ImageView[] mDots = new ImageView[FRAGMENT_NUMBER];
    private boolean mIsPeripheralSaved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rf433_regular_wizard, null);

        // Requires arguments holding a PeripheralType under EXTRA_KEY_RF433_TYPE; the cast gives
        // its string identifier.
        mRf433Type = ((PeripheralType) getArguments().getSerializable(EXTRA_KEY_RF433_TYPE)).getIdentifier();

        mPager = (CustomViewPager)v.findViewById(R.id.rf433_pager);

        mCreatingText = (TextView) v.findViewById(R.id.rf433_creating);

        mDotsLayout = v.findViewById(R.id.rf433_dots_layout);

        // On recreation, the peripheral is restored from the uid saved in onSaveInstanceState. With
        // none, the list listener and the timeout keep waiting for the one already requested.
        IPeripheral peripheral = null;
        if (savedInstanceState != null) {
            //Recreating fragment
            String uid = savedInstanceState.getString("uid");
            peripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);
        }
        // A restored peripheral outside RF433_SET, or a uid that no longer resolves, falls back to
        // waiting as if nothing was saved.
        if (peripheral != null && PeripheralType.RF433_SET.contains(peripheral.getType())) {
            mPeripheral = (IRF433Peripheral) peripheral;
        } else {
            // Registered before searching, so a peripheral that appears after this check still
            // reaches onPeripheralCountChanged.
            PeripheralManager.getInstance().addPeripheralListListener(this);
            // If a RF433 was not found, needs to create it
            if (!searchNewRF433Peripheral()) {
                mCreatingText.setVisibility(View.VISIBLE);
                mDotsLayout.setVisibility(View.INVISIBLE);
                // set timeout for creation
                mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_THRESHOLD);
                if (savedInstanceState == null) {
                    createRF433Peripheral();
                }
            }
        }


        mPager.setScrollDuration(500);
        mPager.setScrollable(false);

        mDots[0] = (ImageView)v.findViewById(R.id.rf433_dot1);
        mDots[1] = (ImageView)v.findViewById(R.id.rf433_dot2);
        mDots[2] = (ImageView)v.findViewById(R.id.rf433_dot3);
        mDots[3] = (ImageView)v.findViewById(R.id.rf433_dot4);

        // Page 0 gives dot 0 alpha 1.0 and dots 1 to 3 alpha 0.2.
        updateDotsIndicator(0);

        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a uid, the recreated fragment waits again but does not request a second
        // creation.
        if (mPeripheral != null) {
            outState.putString("uid", mPeripheral.getUid());
        }
    }

    @Override
    public void onDestroy() {
        // Without unregistering and clearing the handler, later list changes or the timeout would
        // touch the views of a destroyed fragment.
        PeripheralManager.getInstance().removePeripheralListListener(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPeripheralCountChanged(int unpairedPeripheralCount, int pairedPeripheralCount, boolean peripheralListValid) {
        // Same handling as a successful timeout; a change that brings no match leaves the wait and
        // its timeout running.
        if (searchNewRF433Peripheral()) {
            mHandler.removeCallbacksAndMessages(null);
            mCreatingText.setVisibility(View.GONE);
            mDotsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A plug gets on/off button labels and a shutter gets open/close labels. Any other identifier
     * throws IllegalArgumentException. The created peripheral is not returned here; it is picked
     * up later by a search from the list listener or the timeout.
     */
    private void createRF433Peripheral() {
        final String[] buttons;
        mPeripheral = null;
        final Rf433Type type;

        if (mRf433Type.equals(PeripheralType.RF433_PLUG.getIdentifier())) {
            type = Rf433Type.PLUG;
            buttons = new String[] {getString(R.string.action_on), getString(R.string.action_off)};
        } else if (mRf433Type.equals(PeripheralType.RF433_SHUTTER.getIdentifier())) {
            type = Rf433Type.SHUTTER;
            buttons = new String[] {getString(R.string.rf433_shutter_open), getString(R.string.rf433_shutter_close)};
        } else {
            throw new IllegalArgumentException("Rf433 type is unknown");
        }

        PeripheralManager.getInstance().createRf433Peripheral(type, RF433_DEFAULT_NAME, buttons);
    }

    /**
     * Scans every peripheral for one that has the RF433REPLAY feature, NEW status and an
     * identifier equal to mRf433Type. The first match is stored, and its uid and type go in a
     * Bundle passed to goToNextStep. It returns false when there is no match or when mPeripheral
     * is already set.
     */
    private boolean searchNewRF433Peripheral() {
        for (IPeripheral p : PeripheralManager.getInstance().getPeripherals()) {
            if (p.hasFeature(FeatureType.RF433REPLAY) && p.getStatus() == IPeripheral.Status.NEW) {
                if (mRf433Type.equals(p.getType().getIdentifier())) {
                    if (mPeripheral == null) {
                        mPeripheral = (IRF433Peripheral)p;

                        Bundle result = new Bundle();
                        result.putString("uid", mPeripheral.getUid());
                        result.putSerializable("type", mPeripheral.getType());
                        goToNextStep(result);

                        return true;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public boolean mustBeSkippedWhenBack() {
        return true;
    }

    /**
     * Exactly one dot, the one at the page index, is fully opaque; a page outside 0 to 3 dims all
     * of them.
     */
    private void updateDotsIndicator(int page) {
        for(int i=0; i<mDots.length; ++i) {
            if( i == page) {
                mDots[i].setAlpha(DOT_ALPHA_CURRENT_PAGE);
            } else {
                mDots[i].setAlpha(DOT_ALPHA_OTHER_PAGE);
            }
        }
    }

}
