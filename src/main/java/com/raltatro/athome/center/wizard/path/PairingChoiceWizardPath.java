/*
 * Drives the pairing part of the wizard: a choice screen at step 0, whose result names a
 * peripheral type, and then the sequence of fragments fixed for that type. nextStep is one past
 * the array index of the step to show next, with 0 meaning the choice screen, and currentStep is
 * the position shown. Each step's tag is pushed onto previous as the wizard moves on, and
 * getPreviousStep pops these tags to find the fragment to show again. In the full wizard the
 * sequence loops back to the choice screen after its last step, moving the old history into
 * fragmentToClear for cleanFragments. Otherwise the call after the last step may open the programs
 * wizard and then returns null, ending the wizard.
 */
package com.raltatro.athome.center.wizard.path;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.wizard.AssignPeripheralGroupFragment;
import com.raltatro.athome.center.wizard.AssignPeripheralNameFragment;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardFragment;
import com.raltatro.athome.center.wizard.FoscamCompatibilityInfoWizardFragment;
import com.raltatro.athome.center.wizard.HelpMiniCamWizardFragment;
import com.raltatro.athome.center.wizard.HelpMovementTagWizardFragment;
import com.raltatro.athome.center.wizard.PairingChoiceWizardFragment;
import com.raltatro.athome.center.wizard.PairingWizardFragment;
import com.raltatro.athome.center.wizard.ProgramsWizardActivity;
import com.raltatro.athome.center.wizard.RF433RegularWizardFragment;
import com.raltatro.athome.center.wizard.RF433TypeChoiceWizardFragment;
import com.raltatro.athome.center.wizard.RF433WizardFragmentAcquire;
import com.raltatro.athome.center.wizard.RF433WizardFragmentIntro;
import com.raltatro.athome.center.wizard.RFYCodeyWizardFragment;
import com.raltatro.athome.center.wizard.Rf433EmitterWizardFragment;
import com.raltatro.athome.center.wizard.WizardFragment;

import java.util.Iterator;
import java.util.Stack;

public class PairingChoiceWizardPath extends WizardPath {
    private static final String NEXTSTEP = "pairing_choice_next_step";
    private static final String CURRENTSTEP = "current_step";
    /**
     * Step sequences by peripheral type, picked by getSteps; index i of an array is shown when
     * nextStep is i + 1.
     */
    private static Class<?>[] miniCamSteps = new Class<?>[] { PairingWizardFragment.class,
            HelpMiniCamWizardFragment.class, AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    private static Class<?>[] motionTagSteps = new Class<?>[] { PairingWizardFragment.class,
            HelpMovementTagWizardFragment.class, AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    private static Class<?>[] emitterSteps = new Class<?>[] { Rf433EmitterWizardFragment.class,
            AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    private static Class<?>[] remoteControlSteps = new Class<?>[] { Rf433EmitterWizardFragment.class,
            AssignPeripheralNameFragment.class };

    private static Class<?>[] rf433Steps = new Class<?>[] { RF433TypeChoiceWizardFragment.class,
            RF433RegularWizardFragment.class, RF433WizardFragmentIntro.class, RF433WizardFragmentAcquire.class,
            AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    private static Class<?>[] rfySteps = new Class<?>[] { RF433TypeChoiceWizardFragment.class,
            RFYCodeyWizardFragment.class, AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    private static Class<?>[] switchTagSteps = new Class<?>[] { PairingWizardFragment.class,
            AssignPeripheralNameFragment.class, ChooseSmartPlugDisplayModeWizardFragment.class,
            AssignPeripheralGroupFragment.class };

    private static Class<?>[] foscamSteps = new Class<?>[] { FoscamCompatibilityInfoWizardFragment.class,
            PairingWizardFragment.class, AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    private static Class<?>[] usualSteps = new Class<?>[] { PairingWizardFragment.class,
            AssignPeripheralNameFragment.class, AssignPeripheralGroupFragment.class };

    /**
     * Read from each result bundle under KEY_TYPE; null until the choice screen returns one.
     */
    private PeripheralType peripheralType = null;
    private int currentStep = 0;
    /**
     * 0 means the choice screen comes next; n means steps[n - 1] comes next.
     */
    int nextStep = 0;
    /**
     * Tag of the fragment last returned, pushed onto previous when the wizard moves on.
     */
    String previousFrag = "";
    /**
     * Tags of the steps already passed, with the most recent on top.
     */
    private Stack<String> previous = new Stack<String>();
    /**
     * Tags from a finished round, waiting to be removed by cleanFragments.
     */
    private Stack<String> fragmentToClear = new Stack<String>();

    /**
     * True loops back to the choice screen after the last step instead of ending.
     */
    private boolean isFullWizard;

    public PairingChoiceWizardPath(boolean isFullWizard) {
        super();
        this.isFullWizard = isFullWizard;
    }

    /**
     * Return the corresponding Fragment which has to be displayed to finish the wizard
     *
     * @param resultBundle
     *            containing result from WizardFragment, can be null
     * @return {@link WizardFragment} containing fragment to display or null
     */
    @Override
    public WizardFragment getNextStep(Context context, Bundle resultBundle) {

        currentStep = nextStep;
        WizardFragment frag = null;

        // Starting a round: the earlier history moves to fragmentToClear, so back cannot return
        // into the last peripheral's steps.
        if (nextStep == 0) {
            fragmentToClear.addAll(previous);
            previous.clear();
            Bundle args1 = new Bundle();
            args1.putBoolean(PairingChoiceWizardFragment.IS_START_FROM_WIZARD, isFullWizard);
            frag = (WizardFragment) Fragment.instantiate(context, PairingChoiceWizardFragment.class.getName(), args1);
            previousFrag = frag.getTagName();
            nextStep = 1;
        } else if (resultBundle != null) {
            peripheralType = (PeripheralType) resultBundle.getSerializable(WizardFragment.KEY_TYPE);
            // A result without a type ends the wizard.
            if (peripheralType == null) {
                return null;
            } else {
                Class<?>[] steps = getSteps();
                // Reached after the last step when isFullWizard is false. With the four camera
                // steps, the last one is shown at nextStep 4, which then becomes 5, and the next
                // call finds 5 - 1 >= 4.
                if (steps == null || nextStep - 1 >= steps.length) {
                    if (steps != null) {
                        startProgramsWizard(context, resultBundle.getString(WizardFragment.KEY_UID));
                    }
                    return null;
                }
                if (previousFrag != null && !previousFrag.isEmpty()) {
                    previous.push(previousFrag);
                }
                // The whole result bundle becomes the new fragment's arguments, so values the
                // previous step returned, such as KEY_TYPE and KEY_UID, reach the next one.
                WizardFragment frag1 = (WizardFragment) Fragment.instantiate(context, steps[nextStep - 1].getName(),
                        resultBundle);

                previousFrag = frag1.getTagName();

                // In the full wizard, nextStep goes back to 0 after the last step, so the next
                // call shows the choice screen for another peripheral.
                if (nextStep >= steps.length && isFullWizard) {
                    nextStep = 0;
                } else {
                    nextStep++;
                }
                // A step that asks to be skipped is passed over by recursing with the same result
                // bundle; its tag, already in previousFrag, is pushed onto previous by that call.
                if (frag1 != null
                        && frag1.mustBeSkippedWhenNext(context)){
                    frag = getNextStep(context, resultBundle);
                } else {
                    frag = frag1;
                }

            }
        }
        return frag;
    }

    /**
     * Once a motion tag or a camera is paired, offers the programs that link it to a camera or a
     * motion tag the home already holds.
     */
    private static void startProgramsWizard(Context context, String pairedUid) {
        // Looks up the peripheral just paired; an unknown uid opens nothing.
        IPeripheral paired = PeripheralManager.getInstance().getPeripheralByUid(pairedUid);
        if (paired == null) {
            return;
        }
        // The motion tag of each pair becomes tag and the other becomes camera. The first match of
        // a motion tag with a CAMERA_BALL, where the other peripheral is paired, starts
        // ProgramsWizardActivity once and stops the search; pairing a CAMERA_BALL, for instance,
        // tries every other peripheral as the tag.
        for (IPeripheral other : PeripheralManager.getInstance().getPeripherals()) {
            IPeripheral tag = paired.getType() == PeripheralType.MOTION_TAG ? paired : other;
            IPeripheral camera = tag == paired ? other : paired;
            if (other.isPaired() && tag.getType() == PeripheralType.MOTION_TAG && camera.getType() == PeripheralType.CAMERA_BALL) {
                Intent intent = new Intent(context, ProgramsWizardActivity.class);
                intent.putExtra(ProgramsWizardActivity.KEY_MOVEMENT_TAG_UID, tag.getUid());
                intent.putExtra(ProgramsWizardActivity.KEY_CAMERA_UID, camera.getUid());
                context.startActivity(intent);
                return;
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getLength()
     */
    @Override
    public int getLength() {
        Class<?>[] steps = getSteps();
        // The choice screen plus the type's steps: for example 1 + 4 = 5 for a camera, and only 1
        // before a type is known.
        return steps != null ? 1 + steps.length : 1;
    }

    private Class<?>[] getSteps() {
        // Null until a type is chosen, which makes getLength count the choice screen alone.
        if (peripheralType == null) {
            return null;
        } else {

            switch (peripheralType) {
            case CAMERA_BALL:
                return miniCamSteps;
            case FOSCAM_CAM:
                return foscamSteps;
            case MOTION_TAG:
                return motionTagSteps;
            case SWITCH_TAG:
                return switchTagSteps;
            case RF433_PIR:
            case RF433_WEATHER:
                return emitterSteps;
            case RF433_REMOTE_CONTROL:
                return remoteControlSteps;
            case RF433_PLUG:
            case RF433_SHUTTER:
                return rf433Steps;
            case RFY_SHUTTER:
            case RFY_PLUG:
                return rfySteps;
            // Any other type gets the plain sequence of pair, name and group.
            default:
                return usualSteps;
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getPreviousStep(android.content.Context,
     *      android.app.FragmentManager)
     */
    @Override
    public Fragment getPreviousStep(Context wizardActivity, FragmentManager fm) {

        WizardFragment wf;
        // Tags are popped most recent first. Each pop moves the position back one, never below 0,
        // and sets nextStep one past it, so going forward again shows the step after the one
        // returned to.
        while (!previous.empty()) {
            wf = (WizardFragment) fm.findFragmentByTag(previous.pop());
            if (currentStep != 0) {
                currentStep--;
                nextStep = currentStep + 1;
            } else {
                currentStep = 0;
                nextStep = 0;
            }
            // A fragment no longer in the manager, or one marked to be skipped on back, is passed
            // over but still counts as a step back. For example, at currentStep 2 with previous
            // [choice, pairing] and pairing skipped, the loop stops at currentStep 0 and nextStep
            // 1, returning the choice screen.
            if (wf != null && !wf.mustBeSkippedWhenBack()) {
                previousFrag = wf.getTagName();
                return wf;
            }

        }
        // With the history used up the path is back at its start, and null tells the caller there
        // is no earlier step here.
        currentStep = 0;
        nextStep = 0;
        return null;

    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#cleanFragments(android.app.FragmentManager,
     *      android.app.FragmentTransaction)
     */
    @Override
    public void cleanFragments(FragmentManager fm, FragmentTransaction ft) {

        // Adds a removal to ft for each fragment of a finished round still in the manager and
        // empties the stack; ft is not committed here.
        while (!fragmentToClear.empty()) {
            WizardFragment wf = (WizardFragment) fm.findFragmentByTag(fragmentToClear.pop());
            if (wf != null) {
                ft.remove(wf);
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#restoreSavedInstance(android.os.Bundle)
     */
    @Override
    public void restoreSavedInstance(Bundle params) {
        // Reads the same keys that getSaveBundle writes, plus the type under KEY_TYPE.
        nextStep = params.getInt(NEXTSTEP);
        currentStep = params.getInt(CURRENTSTEP);
        peripheralType = (PeripheralType) params.getSerializable(WizardFragment.KEY_TYPE);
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
        // The history stack is stored as a Serializable.
        save.putSerializable("test", previous);
        return save;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getPreviousFragments()
     */
    @Override
    public Stack<String> getPreviousFragments() {
        // Returns a copy, so callers can pop it freely; it pops most recent first, like previous.
        Stack<String> ret = new Stack<String>();
        ret.addAll(previous);
        return ret;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#getCurrentPosition()
     */
    @Override
    public int getCurrentPosition() {
        // 0 on the choice screen.
        return currentStep;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.raltatro.athome.center.wizard.path.WizardPath#replaceFragment(com.raltatro.athome.center.wizard.WizardFragment)
     */
    @Override
    public void replaceFragment(WizardFragment newFrag) {

        // The current tag stays current; otherwise the first matching entry of previous is
        // rewritten at the last index holding that tag, and the search stops there.
        if (newFrag.getTagName().equals(previousFrag)) {
            previousFrag = newFrag.getTagName();
        } else {
            String wf;
            Iterator<String> iterator = previous.iterator();
            while (iterator.hasNext()) {
                wf = iterator.next();
                if (wf.equals(newFrag.getTagName())) {
                    previous.set(previous.lastIndexOf(wf), newFrag.getTagName());
                    return;
                }
            }
        }
    }

}
