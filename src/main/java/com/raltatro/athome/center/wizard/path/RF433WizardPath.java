/*
 * Drives a pairing wizard for radio peripherals as an ordered list of fragment classes chosen by
 * peripheral type. A type-choice step comes first, and the type found under "type" in its result
 * bundle picks the RF433 or RFY list for the later steps. getNextStep advances the nextStep and
 * currentStep counters and keeps the latest result bundle. getPreviousStep walks those counters
 * back, skipping steps that report mustBeSkippedWhenBack, and rebuilds the target step from that
 * bundle. getSaveBundle and restoreSavedInstance carry the counters and bundle across recreation.
 */
package com.raltatro.athome.center.wizard.path;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.wizard.AssignPeripheralGroupFragment;
import com.raltatro.athome.center.wizard.AssignPeripheralNameFragment;
import com.raltatro.athome.center.wizard.PairingChoiceWizardFragment;
import com.raltatro.athome.center.wizard.RF433RegularWizardFragment;
import com.raltatro.athome.center.wizard.RF433TypeChoiceWizardFragment;
import com.raltatro.athome.center.wizard.RF433WizardFragmentAcquire;
import com.raltatro.athome.center.wizard.RF433WizardFragmentIntro;
import com.raltatro.athome.center.wizard.RFYCodeyWizardFragment;
import com.raltatro.athome.center.wizard.WizardFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RF433WizardPath extends WizardPath {

    /**
     * Index 0 of both lists is the same type-choice step, which getNextStep builds itself on the
     * first call, so only the later entries depend on the chosen type.
     */
    private static Class<?>[] rf433Steps = {
            RF433TypeChoiceWizardFragment.class,
            RF433RegularWizardFragment.class,
            RF433WizardFragmentIntro.class,
            RF433WizardFragmentAcquire.class,
            AssignPeripheralNameFragment.class
    };

    private static Class<?>[] rfySteps = {
            RF433TypeChoiceWizardFragment.class,
            RFYCodeyWizardFragment.class,
            AssignPeripheralNameFragment.class,
            AssignPeripheralGroupFragment.class
    };

    private Bundle mResultBundle;

    private static final String NEXTSTEP = "pairing_choice_next_step";
    private static final String CURRENTSTEP = "current_step";

    /**
     * Index into the chosen step list of the class the next getNextStep call instantiates; 0 means
     * the type-choice step has not been shown yet.
     */
    int nextStep = 0;
    WizardFragment frag = null;
    private PeripheralType peripheralType = null;
    /**
     * One-based position of the fragment last returned, so the fragment on screen is
     * classes[currentStep - 1] and 0 means none.
     */
    private int currentStep = 0;
    @Override
    public WizardFragment getNextStep(Context ctx, Bundle b) {
        // Set before the null check below, so a call with a null bundle still moves the position
        // and replaces mResultBundle.
        currentStep = nextStep + 1;
        mResultBundle = b;
        if ((nextStep==0)) {
            Bundle args = new Bundle();
            args.putSerializable("type", PeripheralType.RF433_PLUG);
            frag = (WizardFragment) WizardFragment.instantiate(
                   ctx,RF433TypeChoiceWizardFragment.class.getName(), args);

            nextStep++;
        } else {
            // the type is read from the result bundle, nothing to continue with without it
            if (null==b) {
                return null;
            } else {
                // peripheralType is set only from a result bundle or a restored bundle, not from
                // the RF433_PLUG value passed to the first step.
                peripheralType = (PeripheralType)b.getSerializable("type");
                frag = null;
                Class<?>[] classes = getSteps();
                // Indices 1 to length-1 are built here, and each gets the previous result
                // bundle as its arguments. rf433Steps (5 entries) gives 1 to 4 and rfySteps (4
                // entries) gives 1 to 3. Past that, null is returned.
                if (nextStep < classes.length) {
                    frag = (WizardFragment) WizardFragment.instantiate(
                            ctx, classes[nextStep].getName(), b);
                    nextStep++;
                }
            }
        }
        return frag;
    }

    @Override
    public int getLength() {
        Class<?>[] classes = getSteps();
        // Example: an RF433 type gives 5 + 1 = 6, an RFY type gives 4 + 1 = 5, and an unknown type
        // gives 1.
        return classes!=null?classes.length+1:1;
    }

    private Class<?>[] getSteps() {
        Class<?>[] classes = null;
        // Any type other than the four listed, or no type yet, leaves classes null.
        if (null!=peripheralType)
            switch (peripheralType) {
                case RF433_PLUG:
                case RF433_SHUTTER:
                    classes = rf433Steps;
                    break;
                case RFY_PLUG:
                case RFY_SHUTTER:
                    classes = rfySteps;
                    break;
                default:
                    break;
            }
        return classes;
    }

    @Override
    public Fragment getPreviousStep(Context ctx, FragmentManager fManager) {
        Fragment fragment;
        if (currentStep!=0 && peripheralType!=null) {
            Class<?>[] classes = getSteps();
            // backNavStep is the one-based position to return to. Example: on the RF433 intro
            // (currentStep 3) it starts at 2 and checks classes[1]; if that step is skipped it
            // drops to 1 and checks classes[0], and at 0 the loop stops and the pairing-choice
            // fragment is built instead.
            int backNavStep = currentStep-1;
            try {
                if (backNavStep > 0) {
                    // mustBeSkippedWhenBack is asked of a new instance of each step class consulted.
                    Method m = classes[backNavStep - 1].getMethod("mustBeSkippedWhenBack");
                    boolean mustBeSkippedWhenBack = (boolean) m.invoke(WizardFragment.instantiate(ctx, classes[backNavStep - 1].getName()));
                    while (backNavStep != 0 && mustBeSkippedWhenBack) {
                        if (--backNavStep >= 1) {
                            m = classes[backNavStep - 1].getMethod("mustBeSkippedWhenBack");
                            mustBeSkippedWhenBack = (boolean) m.invoke(WizardFragment.instantiate(ctx, classes[backNavStep - 1].getName()));
                        }
                    }
                }
                frag = (WizardFragment) WizardFragment.instantiate(ctx, backNavStep > 0 ? classes[backNavStep - 1].getName() : PairingChoiceWizardFragment.class.getName(), mResultBundle);
                // Both counters take the target position, so the next forward call rebuilds
                // classes[backNavStep], the step just left.
                nextStep = backNavStep;
                currentStep = backNavStep;
                fragment = frag;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                fragment = null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                fragment = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                fragment = null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                fragment = null;
            }

        } else { // first step or peripheral type not known yet
            // With nothing to go back to in this path, the forward counter restarts at the
            // type-choice step.
            nextStep =0;
            fragment = null;
        }
        return fragment;
    }

    @Override
    public void restoreSavedInstance(Bundle src) {
        nextStep = src.getInt(NEXTSTEP);
        currentStep = src.getInt(CURRENTSTEP);
        // The whole saved bundle, counters included, becomes the result bundle passed to rebuilt
        // steps.
        mResultBundle = src;
        peripheralType =(PeripheralType) src.getSerializable("type");
    }

    @Override
    public Bundle getSaveBundle() {
        // Copies the last result bundle, type included, then adds both counters so
        // restoreSavedInstance can read them back.
        Bundle params = new Bundle();
        if (mResultBundle!=null)
            params.putAll(mResultBundle);

        params.putInt(NEXTSTEP,nextStep);
        params.putInt(CURRENTSTEP,currentStep);
        return params;
    }


    @Override
    public int getCurrentPosition() {
        return currentStep;
    }
}
