/*
 * Runs a multi-step wizard by hosting one WizardFragment at a time in R.id.wizard_container and
 * asking a WizardPath which fragment comes next or before. The launching intent's KEY_WIZARD extra
 * picks the path. goToNextStep and goToPreviousStep then run the animated fragment transactions,
 * and the progress dots are redrawn from the path's length and current position after each move.
 * Earlier steps are hidden rather than removed so that going back can show them again, unless they
 * are marked to be skipped when going back. Across a configuration change the path is serialized
 * and the fragments are stored under their tags, then fetched again in onCreate and hidden again
 * in onPostCreate.
 */
package com.raltatro.athome.center.wizard;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.wizard.path.FullWizardPath;
import com.raltatro.athome.center.wizard.path.PairingChoiceWizardPath;
import com.raltatro.athome.center.wizard.path.RF433WizardPath;
import com.raltatro.athome.center.wizard.path.RoomWizardPath;
import com.raltatro.athome.center.wizard.path.WizardPath;

import java.util.ArrayList;
import java.util.Stack;

public class WizardActivity extends Activity {
    /**
     * Bundle key holding the tag under which the current fragment was stored, so onCreate can
     * fetch that fragment back from the FragmentManager.
     */
    private static final String KEY_LAST_SAVED_FRAGMENT = "last_saved_fragment";
    /**
     * Intent extra selecting the path (one of the four constants below), and also the bundle key
     * of the serialized path.
     */
    public static final String KEY_WIZARD = "wizard";
    public static final int FULL_WIZARD = 0;
    public static final int ROOM_WIZARD = 1;
    public static final int PAIRING_WIZARD = 2;
    public static final int RF433_WIZARD = 3;
    private WizardFragment mCurrentFragment;
    private WizardPath mWizardPath;
    /**
     * When false, dispatchTouchEvent consumes every touch so the wizard ignores input.
     */
    private boolean mIsTouchEnabled;
    /**
     * Saved state, kept after onCreate so onPostCreate can look up the same fragments again.
     */
    private Bundle mSave;
    /**
     * Tags of earlier fragments actually found in the saved state; onPostCreate hides only these.
     */
    private ArrayList<String> restoredFragmentTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsTouchEnabled = true;
        restoredFragmentTags = new ArrayList<String>();
        mSave = new Bundle();

        setContentView(R.layout.activity_wizard);

        if (getIntent() != null) {
            if (savedInstanceState != null) {
                FragmentManager fm = getFragmentManager();
                // Restoring: the path is read back whole from its serialized form, and fragments
                // are fetched by tag from the saved bundle.
                mSave = savedInstanceState;
                mCurrentFragment = (WizardFragment) fm.getFragment(mSave, mSave.getString(KEY_LAST_SAVED_FRAGMENT));
                mWizardPath = (WizardPath) mSave.getSerializable(KEY_WIZARD);
                // FullWizardPath and PairingChoiceWizardPath build a new stack on each call, so
                // popping here leaves their history untouched; the top, the most recent step,
                // comes out first.
                Stack<String> toSave = mWizardPath.getPreviousFragments();
                while (!toSave.empty()) {
                    WizardFragment wf = (WizardFragment) fm.getFragment(mSave, toSave.pop());
                    if (wf != null) {
                        // Hands the restored instance to the path and hides it, so only the
                        // current step shows.
                        mWizardPath.replaceFragment(wf);
                        restoredFragmentTags.add(wf.getTagName());
                        fm.beginTransaction().hide(wf).commit();
                    }
                }
                mWizardPath.replaceFragment(mCurrentFragment);
                if (mWizardPath != null)
                    updateDots();
            } else {
                // A missing extra gives 0, the full wizard.
                int i = getIntent().getIntExtra(KEY_WIZARD, 0);
                switch (i) {
                case FULL_WIZARD:
                    mWizardPath = new FullWizardPath();
                    break;
                case ROOM_WIZARD:
                    mWizardPath = new RoomWizardPath();
                    break;
                case PAIRING_WIZARD:
                    mWizardPath = new PairingChoiceWizardPath(false);
                    break;
                case RF433_WIZARD:
                    mWizardPath = new RF433WizardPath();
                default:
                    break;
                }

                // mCurrentFragment is still null here, so the first step is added without a hide
                // or an exit animation.
                goToNextStep(null);
            }
        }
    }

    /**
     * Hides again the earlier fragments restored in onCreate, so that after restoration only the
     * current step stays visible; tags not found in onCreate are passed over.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Stack<String> toSave = mWizardPath.getPreviousFragments();
        while (!toSave.empty()) {
            String frag = toSave.pop();
            if (frag != null && restoredFragmentTags.contains(frag)) {
                WizardFragment wf = (WizardFragment) getFragmentManager().getFragment(mSave, frag);
                if (wf != null) {

                    getFragmentManager().beginTransaction().hide(wf).commit();
                }
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back always goes through the path; the activity finishes only when the path has no
        // earlier step to return.
        goToPreviousStep();
    }

    /**
     * Stores the serialized path, the current fragment and each earlier fragment that can be
     * returned to, each under its own tag, then the current tag under KEY_LAST_SAVED_FRAGMENT;
     * onCreate reads them back by the same keys. Earlier fragments marked skip-on-back are not
     * stored, so they are not restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FragmentManager fm = getFragmentManager();
        if (mCurrentFragment != null) {
            fm.putFragment(outState, mCurrentFragment.getTagName(), mCurrentFragment);
        }
        outState.putSerializable(KEY_WIZARD, mWizardPath);
        if (mWizardPath.getPreviousFragments() != null) {
            Stack<String> toSave = mWizardPath.getPreviousFragments();
            while (!toSave.empty()) {
                WizardFragment wf = (WizardFragment) fm.findFragmentByTag(toSave.pop());
                if (wf != null && !wf.mustBeSkippedWhenBack()) {
                    fm.putFragment(outState, wf.getTagName(), wf);
                    fm.beginTransaction().hide(wf).commit();
                }
            }
        }
        outState.putString(KEY_LAST_SAVED_FRAGMENT, mCurrentFragment.getTagName());
        super.onSaveInstanceState(outState);
    }

    /**
     * Draws one dot per step of the path, at full alpha for the current position and 0.4 for the
     * rest; for a length of 4 at position 1, dots 0, 2 and 3 are dimmed. The path must already
     * hold its new position when this runs.
     */
    private void updateDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.wizard_dots);
        ll.removeAllViews();

        for (int i = 0; i < mWizardPath.getLength(); i++) {
            getLayoutInflater().inflate(R.layout.wizard_dot, ll);

            // Set active as current position, inactive for others
            if (i != mWizardPath.getCurrentPosition()) {
                // inflate attaches the dot to ll, so the last child is the dot just added.
                ll.getChildAt(ll.getChildCount() - 1).setAlpha((float) 0.4);
            }
        }
    }

    /**
     * Handle the end of current step and go to the next one
     *
     * @param resultBundle
     *            {@link Bundle} containing eventual results, null for no result
     */
    public void goToNextStep(Bundle resultBundle) {
        // The outgoing fragment is cleaned before the path advances.
        if (mCurrentFragment != null) {
            mCurrentFragment.clean();
        }
        WizardFragment newFrag = mWizardPath.getNextStep(this, resultBundle);
        // Redrawn after getNextStep, so the dots show the position the path has just moved to.
        updateDots();
        if (newFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (mCurrentFragment != null) {
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_right, R.anim.exit_to_left);
                // A step that can be returned to is only hidden, so goToPreviousStep can show the
                // same instance; any other is removed.
                if (!mCurrentFragment.mustBeSkippedWhenBack()) {
                    ft.hide(mCurrentFragment);
                } else {
                    ft.remove(mCurrentFragment);
                }
            }
            // The tag is how the paths and onSaveInstanceState find this fragment later through
            // findFragmentByTag.
            ft.add(R.id.wizard_container, newFrag, newFrag.getTagName());
            ft.commit();

            mCurrentFragment = newFrag;
        } else {
            // A null step means the path is finished, so the wizard closes.
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super marks the event as handled, so no view in the
        // activity receives it while touch is disabled.
        if (mIsTouchEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Enable or disable handling of touch event
     *
     * @param enable
     */
    public void enableTouch(boolean enable) {
        mIsTouchEnabled = enable;
    }

    /**
     * Handle the step that occurs when user leaves the current step to go
     * before
     */
    public void goToPreviousStep() {
        if (mCurrentFragment != null) {
            // Both cleanPrevious and clean run on the outgoing fragment before the path moves
            // back.
            mCurrentFragment.cleanPrevious();
            mCurrentFragment.clean();
        }
        WizardFragment newFrag = (WizardFragment) mWizardPath.getPreviousStep(this, getFragmentManager());
        updateDots();
        if (newFrag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.exit_from_right, R.anim.enter_to_left, R.anim.exit_from_right,
                    R.anim.enter_to_left);
            // When going back, the outgoing step is always removed, never kept hidden.
            ft.remove(mCurrentFragment);
            // A fragment hidden by goToNextStep is still added and only needs to be shown; one no
            // longer in the manager is added again with its tag.
            if (newFrag.isAdded()) {
                ft.show(newFrag);
            } else {
                ft.add(R.id.wizard_container, newFrag, newFrag.getTagName());
            }
            ft.commit();
            mCurrentFragment = newFrag;
        } else {
            finish();
        }
    }
}
