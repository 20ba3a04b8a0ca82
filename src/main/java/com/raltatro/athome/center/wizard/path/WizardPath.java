/*
 * Defines the contract a wizard path follows: it hands out the next or previous step fragment on
 * request, and writes its progress to a Bundle and reads it back. The optional hooks default to
 * doing nothing: a length of 0, no fragment cleanup or replacement, and an empty history stack.
 */
package com.raltatro.athome.center.wizard.path;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import com.raltatro.athome.center.wizard.WizardFragment;

import java.io.Serializable;
import java.util.Stack;

public abstract class WizardPath implements Serializable{

    abstract public WizardFragment getNextStep(Context ctx, Bundle result);
    abstract public Fragment getPreviousStep(Context ctx, FragmentManager fManager);
    abstract public void restoreSavedInstance(Bundle params);
    abstract public Bundle getSaveBundle();
    abstract public int getCurrentPosition();

    /**
     * Paths that don't override this report a length of 0.
     */
    public int getLength() {return 0;}

    public void cleanFragments(FragmentManager fm, FragmentTransaction ft) {};
    public Stack<String> getPreviousFragments() { return new Stack<String>();};
    public void replaceFragment(WizardFragment actualFragment) {};
}
