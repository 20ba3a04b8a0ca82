/*
 * Builds the app's activities with Robolectric, each from an Intent carrying the extras that
 * activity reads, and checks that it stays open and shows one known view. Most tests go through
 * assertShows. There, activityClass loads the class named by the intent's component, setup runs
 * the lifecycle up to resume, and the main looper is idled so that posted work runs. Then find
 * searches the window, and after it the dialogs of dialog fragments. Two tests check other
 * outcomes: the fragment count after pause and resume, and a screen that finishes.
 */
package com.raltatro.athome.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.View;

import com.raltatro.athome.center.preferences.DeviceAdminPreferencesFragment;
import com.raltatro.athome.center.preferences.LogsDialogActivity;
import com.raltatro.athome.center.preferences.PreferencesActivity;
import com.raltatro.athome.center.preferences.PreferencesDebugActivity;
import com.raltatro.athome.center.tests.ui.HistoryDetectViewTester;
import com.raltatro.athome.center.ui.CameraGalleryActivity;
import com.raltatro.athome.center.ui.SirenStopActivity;
import com.raltatro.athome.center.ui.connection.ConnectingActivity;
import com.raltatro.athome.center.ui.connection.GatewayLocalPairingActivity;
import com.raltatro.athome.center.ui.connection.GatewayPairingModeActivity;
import com.raltatro.athome.center.ui.connection.GatewayRemotePairingActivity;
import com.raltatro.athome.center.ui.help.HelpOverlayActivity;
import com.raltatro.athome.center.ui.ruleeditor.RuleEditorActivity;
import com.raltatro.athome.center.ui.ruleeditor.RuleElementPickerActivity;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity;
import com.raltatro.athome.center.wizard.FirmwareUpdateWizardActivity;
import com.raltatro.athome.center.wizard.WizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each activity of the manifest is created and resumed with the extras its caller gives (the app
 * runs as a phone with no home) and shows a view of its own layout. Left out:
 * CameraLiveViewActivity and ProgramsWizardActivity need a connected home's camera (and movement
 * tag) peripherals (ProgramsWizardTest); TestUcActivity is started with its bound service in
 * SmartCamScenarioTest; VersionCheckActivity closes at once for this app's version (VersionCheckTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesInflateTest {
	/**
	 * One fixed peripheral id, passed to the siren stop screen and, as a one-element list, to the
	 * firmware update wizard.
	 */
	private static final String UID = "00:11:22:33:44:55";

	/**
	 * Runs before every test, so each activity is built with the property already set and with the
	 * empty provider below answering the contacts authority.
	 */
	@Before
	public void setUpDevice() {
		// Android calls onItemSelected only once a spinner's selection has changed, on layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The device's contacts (none), which the log e-mail dialog suggests addresses from.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// An empty cursor with exactly the requested columns: a caller can look up column
				// indexes, and any loop over its rows runs zero times.
				return new MatrixCursor(projection);
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	@After
	public void tearDown() {
		// System properties live for the whole JVM, so clearing this one keeps the setting from
		// reaching tests that run after this class.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void entry() {
		assertShows(new Intent(app(), EntryActivity.class), R.id.message_tv);
	}

	@Test
	public void main() {
		// The notification flag is given as false; R.id.connection is the drawer item that
		// MainActivitySectionsTest finds selected while no home is reachable.
		assertShows(new Intent(app(), MainActivity.class).putExtra("launchedFromGcmNotification", false), R.id.connection);
	}

	@Test
	public void preferences() {
		// android.R.id.list is the ListView in which a PreferenceActivity's layout holds its
		// headers or preferences.
		assertShows(new Intent(app(), PreferencesActivity.class), android.R.id.list);
	}

	@Test
	public void preferencesDebug() {
		assertShows(new Intent(app(), PreferencesDebugActivity.class), android.R.id.list);
	}

	@Test
	public void logsDialog() {
		// The three extras fill the dialog's recipient, subject and body; send_button may sit in a
		// dialog fragment's dialog, which find also searches.
		assertShows(new Intent(app(), LogsDialogActivity.class).putExtra("send_to", "support@example.org")
				.putExtra("subject", "Logs").putExtra("msg_body", "Logs of the home"), R.id.send_button);
	}

	@Test
	public void logsDialogShownOnceAfterPauseAndResume() {
		Intent intent = new Intent(app(), LogsDialogActivity.class).putExtra("send_to", "support@example.org")
				.putExtra("subject", "Logs").putExtra("msg_body", "Logs of the home");
		// The idle after setup lets the work posted during setup run before the pause.
		ActivityController<LogsDialogActivity> logs = Robolectric.buildActivity(LogsDialogActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming is the step that could add the dialog fragment a second time; the
		// idle after it runs whatever resume posted.
		logs.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// A count of 2 would mean resume added the dialog again, and 0 that it was lost.
		assertEquals(1, logs.get().getFragmentManager().getFragments().size());
	}

	@Test
	public void deviceAdminOfAnUnknownHomeCloses() {
		// With no headers and a fragment named, PreferencesActivity opens
		// DeviceAdminPreferencesFragment directly; no home is created in this test under the id
		// given as the Home extra.
		Intent intent = new Intent(app(), PreferencesActivity.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DeviceAdminPreferencesFragment.class.getName())
				.putExtra("Home", "0b9c2f4e-7a1d-4e3b-9c5f-8d2a6e1b3c70");
		// Checked right after setup with no idling, so the activity must already be finishing by
		// then.
		assertTrue(Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	@Config(shadows = PackageMonitorOnHost.class)
	public void cameraGallery() throws IOException {
		// The gallery is pointed at this directory through the picture_directory extra below.
		File pictures = app().getExternalFilesDir("pictures");
		// Opening and closing the stream at once creates an empty file named img_, then the
		// timestamp formatted by DateFormatUtils, then .jpg.
		new FileOutputStream(new File(pictures, "img_" + DateFormatUtils.utcFileTimeStamp(1400000000000L) + ".jpg")).close();
		assertShows(new Intent(app(), CameraGalleryActivity.class).putExtra("picture_directory", pictures.getPath())
				.putExtra("position", 0).putExtra("peripheral_name", "Camera"), R.id.camera_gallery_view);
	}

	@Test
	public void sirenStop() {
		assertShows(new Intent(app(), SirenStopActivity.class).putExtra(SirenStopActivity.KEY_SIREN_UID, UID), R.id.stop_button);
	}

	@Test
	public void connecting() {
		assertShows(new Intent(app(), ConnectingActivity.class), R.id.connecting_animation);
	}

	@Test
	public void gatewayPairingMode() {
		assertShows(new Intent(app(), GatewayPairingModeActivity.class).putExtra(GatewayPairingModeActivity.EXTRA_FIRST_GATEWAY, true),
				R.id.line_button_top);
	}

	@Test
	public void gatewayLocalPairing() {
		assertShows(new Intent(app(), GatewayLocalPairingActivity.class), R.id.scroll_content);
	}

	@Test
	public void gatewayRemotePairing() {
		assertShows(new Intent(app(), GatewayRemotePairingActivity.class), R.id.key1);
	}

	@Test
	public void helpOverlay() {
		assertShows(new Intent(app(), HelpOverlayActivity.class), R.id.help_overlay_ok);
	}

	@Test
	public void ruleEditor() {
		assertShows(new Intent(app(), RuleEditorActivity.class), R.id.pager);
	}

	@Test
	public void ruleElementPicker() {
		// The picker gets its mode, an empty IDS_TO_DISABLE list and RULE_ID_INVALID as the rule
		// id.
		assertShows(new Intent(app(), RuleElementPickerActivity.class).putExtra("MODE", RuleElementPickerActivity.MODE_VALUE_TRIGGERS)
				.putStringArrayListExtra("IDS_TO_DISABLE", new ArrayList<String>())
				.putExtra("RULE_ID", RuleEditorActivity.RULE_ID_INVALID), R.id.scroll_content);
	}

	@Test
	public void wizard() {
		assertShows(new Intent(app(), WizardActivity.class).putExtra(WizardActivity.KEY_WIZARD, WizardActivity.ROOM_WIZARD), R.id.wizard_dots);
	}

	@Test
	public void firmwareUpdateWizard() {
		// Wrapped in a new ArrayList, because putStringArrayListExtra takes an ArrayList and not
		// the fixed-size list that Arrays.asList returns.
		assertShows(new Intent(app(), FirmwareUpdateWizardActivity.class)
				.putStringArrayListExtra(FirmwareUpdateWizardActivity.EXTRA_UIDS, new ArrayList<>(Arrays.asList(UID))),
				R.id.update_start_button);
	}

	@Test
	public void chooseSmartPlugDisplayModeWizard() {
		// The enum value goes in as a Serializable extra; SWITCH is the mode checked.
		assertShows(new Intent(app(), ChooseSmartPlugDisplayModeWizardActivity.class).putExtra(
				ChooseSmartPlugDisplayModeWizardActivity.KEY_DISPLAY_MODE, ChooseSmartPlugDisplayModeWizardActivity.DisplayMode.SWITCH),
				R.id.activity_choose_smart_plug_display_mode_wizard_button_done);
	}

	@Test
	public void historyDetectViewTester() {
		assertShows(new Intent(app(), HistoryDetectViewTester.class), R.id.fake_detect_history);
	}

	/**
	 * Android's package monitor, which the share action's chooser registers; the host's package
	 * manager takes no monitor callback, and no package changes here.
	 */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class PackageMonitorOnHost {
		/**
		 * The body is empty, so register does nothing and the monitor never receives package
		 * callbacks.
		 */
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates and resumes the activity, which stays, once its posted work has run, and shows the view of that id. */
	private static void assertShows(Intent intent, int viewId) {
		// setup drives the activity through create, start and resume, and makes its window
		// visible.
		Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		// Running the main looper's queued tasks lets the next assertion catch an activity that
		// finishes from posted work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		// Null here means the view is in neither the window nor any dialog fragment's dialog.
		assertNotNull(find(activity, viewId));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// An intent built from a context and a class, as every one here is, carries that
			// class's component, whose full name Class.forName loads.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A missing class fails the test as an assertion error, with no checked exception in
			// the callers' signatures.
			throw new AssertionError(e);
		}
	}

	/** The view in the activity's window or in the dialog of one of its dialog fragments. */
	private static View find(Activity activity, int id) {
		View view = activity.findViewById(id);
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			// Once a view is found, the remaining fragments are skipped; a dialog fragment whose
			// getDialog returns null is passed over.
			if (view == null && fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
				view = ((DialogFragment) fragment).getDialog().findViewById(id);
			}
		}
		return view;
	}
}
