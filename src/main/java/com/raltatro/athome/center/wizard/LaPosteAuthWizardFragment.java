/*
 * Wizard step that, when a local gateway is present, starts an activity of the gateway app by
 * explicit class name. The wizard advances when that activity returns, whatever its result. A flag
 * saved in the instance state keeps the activity from being started a second time when the view is
 * recreated. Going forward, the step is skipped if a token is already stored in the default shared
 * preferences; going back, it is always skipped.
 */
package com.raltatro.athome.center.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeManager;

/**
 * Wizard step launching the La Poste authentication on the local gateway
 */
public class LaPosteAuthWizardFragment extends WizardFragment {

    private static final String LAPOSTE_TOKEN_PREF = "laposte_token_pref";

    private boolean hasLaunchedActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code, result code and data are ignored, so any return, a cancel included,
        // moves on to the next step with an empty bundle.
        goToNextStep(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizardfragment_laposte_auth, null);

        if(savedInstanceState!=null)
        {
            hasLaunchedActivity = savedInstanceState.getBoolean("HAS_BEEN_LAUNCHED",false);
        }

        // Without a local gateway nothing is launched, so onActivityResult is not reached and this
        // step does not advance by itself.
        if(!hasLaunchedActivity) {
            if (HomeManager.hasLocalGateway(getActivity())) {
                Intent intent = new Intent();
                intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.ui.LaPosteAuthWizardActivity");
                startActivityForResult(intent, 0);
                hasLaunchedActivity = true;
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("HAS_BEEN_LAUNCHED",hasLaunchedActivity);
    }

    @Override
    public boolean mustBeSkippedWhenNext(Context context) {
        // The empty default means a missing key counts as no token, so the step is shown. Any
        // non-empty stored value skips it.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString(LAPOSTE_TOKEN_PREF,"").isEmpty();
    }

    @Override
    public boolean mustBeSkippedWhenBack() {
        return true;
    }

}
