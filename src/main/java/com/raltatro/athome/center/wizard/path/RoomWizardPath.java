/*
 * Provides a single-step wizard path that shows the rooms fragment once, flagged as not started
 * from the wizard, and has no back navigation or saved state.
 */
package com.raltatro.athome.center.wizard.path;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.raltatro.athome.center.wizard.RoomsWizardFragment;
import com.raltatro.athome.center.wizard.WizardFragment;

public class RoomWizardPath extends WizardPath {


    /**
     * Counts getNextStep calls; only the first call, at 0, yields a fragment.
     */
    private int nextStep = 0;

    @Override
    public WizardFragment getNextStep(Context ctx, Bundle b) {
        WizardFragment frag = null;
        if (nextStep == 0) {
            Bundle args = new Bundle();
            args.putBoolean(RoomsWizardFragment.IS_START_FROM_WIZARD, false);
            frag = (WizardFragment) WizardFragment.instantiate(ctx,
                    RoomsWizardFragment.class.getName(), args);
        }
        // Incremented on every call, so every call after the first returns null, which ends the
        // path.
        nextStep++;
        return frag;
    }

    @Override
    public void restoreSavedInstance(Bundle src) {
        // Only need to remember we've done a step so that next time we don't create
        // again the RoomsFragment.
        nextStep = 1;
    }

    @Override
    public Bundle getSaveBundle() {
        // Nothing is saved, since restoreSavedInstance ignores its bundle.
        return null;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public Fragment getPreviousStep(Context ctx, FragmentManager fManager) {
        // No earlier step exists in this path.
        return null;
    }

}
