/*
 * Checks under Robolectric that the manifest's application is CustomApplication and that the
 * package's launch intent names EntryActivity. It then starts that activity with the intent and
 * checks that it keeps running with its message view inflated.
 */
package com.raltatro.athome.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherActivityStartsUnderTheManifestApplication() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CustomApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(EntryActivity.class.getName(), launch.getComponent().getClassName());

		// setup() drives create, start, post-create, resume and visible in turn, so a finish() in
		// any of those steps would show up in isFinishing below.
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
		assertFalse(activity.isFinishing());
		assertTrue(activity.findViewById(R.id.message_tv) != null);
	}
}
