/*
 * Builds the full wizard: first its own steps, which are the LaPoste authentication and the rooms
 * screen when the selected home has the LaPoste feature, or only the rooms screen otherwise. After
 * those it runs the pairing steps of a PairingChoiceWizardPath created for the full wizard.
 * currentStep and nextStep index the own steps. Once past their end, requests for the next step,
 * the previous step and the position go to that inner path, while currentStep stays at the
 * own-step count so positions add up. The own steps are chosen again on each call from the home
 * selected at that moment. frag holds the tag of the last own step that can be returned to.
 */
package com.raltatro.athome.center.wizard.path;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.wizard.LaPosteAuthWizardFragment;
import com.raltatro.athome.center.wizard.RoomsWizardFragment;
import com.raltatro.athome.center.wizard.WizardActivity;
import com.raltatro.athome.center.wizard.WizardFragment;
import com.raltatro.athome.lib.protocol.FeatureActivation;

import java.util.Stack;

public class FullWizardPath extends WizardPath {
    /**
     * Keys are prefixed so they do not clash with the inner path's keys when both are merged into
     * one bundle by getSaveBundle.
     */
    private static final String CURRENTSTEP = "fullwizard_current_step";
    private static final String NEXTSTEP = "fullwizard_next_step";
    /**
     * Inner path for the pairing steps; true makes it loop back to its choice screen after each
     * peripheral instead of ending.
     */
    PairingChoiceWizardPath pcwp = new PairingChoiceWizardPath(true);
    private static Class<?>[] laposteSteps = new Class<?>[] { LaPosteAuthWizardFragment.class,
            RoomsWizardFragment.class };
    private static Class<?>[] usualSteps = new Class<?>[] { RoomsWizardFragment.class };
    /**
     * When true, the LaPoste steps are used for any selected home, with or without the feature; a
     * null home still gives the usual steps.
     */
    private static final boolean FORCE_IS_LAPOSTE_TEST = false;

    private int nextStep = 0;
    private int currentStep = 0;
    /**
     * Empty until the first own step that is not skipped when going back has been created.
     */
    private String frag = "";

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getNextStep(android.content.Context,
     *      android.os.Bundle)
     */
    @Override
    public WizardFragment getNextStep(Context context, Bundle resultBundle) {
        WizardFragment fragment = null;
        // currentStep takes the index about to be shown; nextStep is advanced further down.
        currentStep = nextStep;

        Class<?>[] steps = getSteps();

        if (nextStep < steps.length) {
            Bundle args = new Bundle();
            args.putBoolean(RoomsWizardFragment.IS_START_FROM_WIZARD, true);
            WizardFragment newFrag;
            // Once frag holds a tag, that fragment is fetched from the activity's FragmentManager
            // instead of being created anew; this needs context to be the WizardActivity.
            if (frag.isEmpty()) {
                newFrag = (WizardFragment) Fragment.instantiate(context, steps[nextStep].getName(), args);
            }

            else {
                newFrag = (WizardFragment) ((WizardActivity) context).getFragmentManager().findFragmentByTag(frag);
            }
            if (!newFrag.mustBeSkippedWhenBack()) {
                frag = newFrag.getTagName();
            }
            // Advanced before the skip check, so the recursive call moves on to the following
            // step; a skipped last own step leads straight into the inner path.
            nextStep++;
            if (newFrag.mustBeSkippedWhenNext(context)) {
                fragment = getNextStep(context, resultBundle);
            } else {
                fragment = newFrag;
            }
        } else {
            // Past the own steps the inner path decides, and currentStep stays at the own-step
            // count.
            fragment = pcwp.getNextStep(context, resultBundle);
        }

        return fragment;
    }

    private Class<?>[] getSteps() {
        // Read on every call, so a change of selected home changes both the steps and getLength.
        Home home = HomeManager.getInstance().getSelectedHome();
        Class<?>[] steps = home != null
                && (home.isFeatureActivated(FeatureActivation.FA_LAPOSTE) || FORCE_IS_LAPOSTE_TEST) ? laposteSteps
                : usualSteps;
        return steps;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#restoreSavedInstance(android.os.Bundle)
     */
    @Override
    public void restoreSavedInstance(Bundle params) {
        nextStep = params.getInt(NEXTSTEP);
        currentStep = params.getInt(CURRENTSTEP);
        pcwp.restoreSavedInstance(params);
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getSaveBundle()
     */
    @Override
    public Bundle getSaveBundle() {
        Bundle save = new Bundle();
        save.putInt(NEXTSTEP, nextStep);
        save.putInt(CURRENTSTEP, currentStep);
        save.putAll(pcwp.getSaveBundle());
        return save;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getLength()
     */
    @Override
    public int getLength() {
        // Own steps plus the inner path's count: for example 2 + 1 = 3 for a LaPoste home before a
        // peripheral type is chosen, since the inner path then counts only its choice screen.
        return getSteps().length + pcwp.getLength();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getPreviousStep(android.content.Context,
     *      android.app.FragmentManager)
     */
    @Override
    public Fragment getPreviousStep(Context wizardActivity, FragmentManager fm) {

        Fragment frag = null;

        // At any own step there is nothing earlier to return to, so null makes the activity
        // finish.
        if (currentStep <= getSteps().length - 1) {
            return null;
        } else {
            if (pcwp != null) {
                // Past the own steps, the inner path goes back first.
                frag = pcwp.getPreviousStep(wizardActivity, fm);
            }

            // The inner path has nothing left, so both indexes are set to the last own step and
            // getNextStep shows it again. With the usual steps that is index 0, fetched by the tag
            // in frag when one is held.
            if (frag == null) {
                currentStep = getSteps().length - 1;
                nextStep = getSteps().length - 1;
                frag = getNextStep(wizardActivity, null);
            }
        }

        return frag;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getPreviousFragments()
     */
    @Override
    public Stack<String> getPreviousFragments() {
        Stack<String> prev = pcwp.getPreviousFragments();
        if (frag != null) {
            // frag is pushed on top of the inner path's tags, and only once the own steps are
            // behind.
            if (currentStep > getSteps().length - 1) {
                prev.push(frag);
            }
        }

        return prev;

    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getCurrentPosition()
     */
    @Override
    public int getCurrentPosition() {
        // With the usual steps, the pairing choice screen gives 1 + 0 = 1, the second dot.
        return currentStep + pcwp.getCurrentPosition();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#replaceFragment(com.raltatro.athome.center.wizard.WizardFragment)
     */
    @Override
    public void replaceFragment(WizardFragment newFrag) {
        // A fragment carrying this path's own tag stays here; any other is passed to the inner
        // path.
        if (newFrag.getTagName().equals(frag)) {
            frag = newFrag.getTagName();
        } else {
            pcwp.replaceFragment(newFrag);
        }
    }
}
