/*
 * Stand-in for the home gateway program's own screen (a separate host; not part of the app) that
 * signs the gateway in to the mail service. The app starts it by its class name in the gateway's
 * package, for a result (the first-run wizard) or from a notice. No mail service account stands
 * behind the stand-in, so nothing is signed in: the screen closes at once as a user leaving it
 * would, with RESULT_CANCELED.
 */
package com.raltatro.athome.gateway.ui;

import android.app.Activity;
import android.os.Bundle;

public class LaPosteAuthWizardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
