/*
 * Drives the app's main-screen sections on an application that, in TabletWithGateway, starts the
 * gateway server and fakes its installed package and running service before the app's own start.
 * Each test begins in startApp, which launches past the help screens and keeps the top
 * MainActivity. open() clicks a section, runs the host 200 ms and returns the fragment in
 * fragment_content. Results are checked by polling mHost.waitFor, either on what the screen shows
 * or by querying the gateway through AndroidHost.askGateway. After each test stopHosts shuts the
 * gateway and cloud servers down.
 */
package com.raltatro.athome.center;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.athome.center.db.HistoryTable;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.notification.NotificationsFragment;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.systemnotification.UpdateNoticeTest;
import com.raltatro.athome.center.ui.CameraGalleryActivity;
import com.raltatro.athome.center.ui.HistoryFragment;
import com.raltatro.athome.center.ui.ruleeditor.RuleEditorActivity;
import com.raltatro.athome.center.ui.history.History;
import com.raltatro.athome.cloud.CloudStandIn;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs on the home tablet beside the gateway, each from the main screen's sections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class TabletHomeJobsTest {
	/**
	 * JUnit builds a new test instance per test method, so every test gets its own host.
	 */
	private final AndroidHost mHost = new AndroidHost();
	private MainActivity mMain;

	@Before
	public void startApp() throws Exception {
		// Must run before any test body uses mMain; the cast below assumes the help screens end on
		// MainActivity.
		mHost.launchPastHelp("Living room");
		mMain = (MainActivity) mHost.top();
	}

	@After
	public void stopHosts() {
		// Runs after every test, including those that never start the cloud, so no server outlives
		// the test that used it.
		GatewayStandIn.stop();
		CloudStandIn.stop();
	}

	@Test
	public void tapOnTheLampTileSwitchesItOff() throws Exception {
		// Climbs from the "Lamp" label through its parents until it reaches the element_frame
		// view, the tile that takes the click.
		View tile = AndroidHost.findText(mMain.getWindow().getDecorView(), "Lamp");
		while (tile.getId() != R.id.element_frame) tile = (View) tile.getParent();
		tile.performClick();
		// Checks the result on the gateway rather than on screen: the first switch channel of
		// peripheral switch-1 must report state false.
		mHost.waitFor("the lamp off on the gateway", () -> !AndroidHost.askGateway(PbQuery.newBuilder().addPeripheral(PbPeripheral.newBuilder().setUid("switch-1")))
				.getPeripheral(0).getSwitch().getSwitchData(0).getState());
	}

	@Test
	public void personAddedShowsAtOnceInPeople() throws Exception {
		Fragment people = open(R.id.people);
		mHost.waitFor("the home's people", () -> mHost.shows("Alice"));
		// Calls the fragment's menu handler directly with a fake item instead of going through the
		// action bar.
		people.onOptionsItemSelected(new RoboMenuItem(R.id.people_menu_add));
		// The add dialog is the latest AlertDialog shown; the name is typed into its edit_text and
		// confirmed with the positive button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText("Carol");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Passes only if the new person shows up without leaving and reopening People.
		mHost.waitFor("the person added in People", () -> mHost.shows("Carol"));
	}

	@Test
	public void historyListsTheHomesEventsAndNotifications() throws Exception {
		open(R.id.history);
		mHost.waitFor("the lamp switched on, among the events", () -> mHost.shows("Switched on"));
		((ViewPager) mMain.findViewById(R.id.events_and_notifs_viewPager)).setCurrentItem(1);
		mHost.waitFor("the siren's notification, sent at the start, among the notifications", () -> mHost.shows("Siren battery at 86%"));
	}

	@Test
	public void peopleAndNotificationsLeftForRoomsAreLetGo() throws Exception {
		// The weak references let the collector reclaim both fragments; the test holds no strong
		// reference, so open()'s later results are not stored.
		WeakReference<Fragment> people = new WeakReference<>(open(R.id.people));
		mHost.waitFor("the home's people", () -> mHost.shows("Alice"));
		((ViewPager) open(R.id.history).getView().findViewById(R.id.events_and_notifs_viewPager)).setCurrentItem(1);
		mHost.waitFor("the notifications", () -> mHost.shows("Siren battery at 86%"));
		// Finds the NotificationsFragment among the History fragment's child fragments; get()
		// throws NoSuchElementException if the pager never created it.
		WeakReference<Fragment> notifications = new WeakReference<>(mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_content)
				.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof NotificationsFragment).findFirst().get());
		open(R.id.rooms);
		// Up to 20 rounds of System.gc() plus 100 ms of host time, about 2 s, stopping early once
		// both references are cleared. A single gc call is only a request and could leave them in
		// place.
		for (int i = 0; i < 20 && (people.get() != null || notifications.get() != null); i++) {
			System.gc();
			mHost.runFor(100);
		}
		assertNull("the People screen left", people.get());
		assertNull("the Notifications screen left", notifications.get());
	}

	@Test
	public void groupRenameDialogOutlivesTheScreenRecreated() throws Exception {
		open(R.id.scenarios);
		mHost.waitFor("the home's groups", () -> mHost.shows("Lights"));
		// Climbs from the "Lights" label to the group header that holds its show/switch button.
		View header = AndroidHost.findText(mMain.getWindow().getDecorView(), "Lights");
		while (header.findViewById(R.id.rule_group_show_switch_button) == null) header = (View) header.getParent();
		header.findViewById(R.id.rule_group_show_switch_button).performClick();
		// Fires the popup's listener with the rgroupdetails item rather than clicking the menu on
		// screen.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.rgroupdetails));
		// 200 ms lets the dialog show before the activity is recreated; 500 ms afterwards lets the
		// new activity settle.
		mHost.runFor(200);
		mMain.recreate();
		mHost.runFor(500);
		// After recreation the latest AlertDialog must still carry the group's name in its name
		// field.
		EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.group_name_edittext);
		assertEquals("the group renamed", "Lights", name.getText().toString());
	}

	@Test
	public void historyReopenedListsTheSameEvents() throws Exception {
		// Blocking handle on the selected home's cache database, used to count its history rows
		// after each opening.
		SQLiteDatabase cache = HomeManager.getInstance().getSelectedHome().getCacheDb().getDbBlocking();
		// the Events page's rows, each as its time, owner and text, in order so that rows of the same time compare alike
		Function<Fragment, List<String>> eventRows = history -> {
			List<String> rows = new ArrayList<>();
			// Only the HistoryFragment pages of the History pager are read; other child fragments,
			// such as the notifications page, are skipped.
			for (Fragment page : history.getChildFragmentManager().getFragments()) {
				if (!(page instanceof HistoryFragment)) continue;
				ListAdapter events = ((HistoryFragment) page).getListAdapter();
				for (int i = 0; i < events.getCount(); i++) {
					History row = (History) events.getItem(i);
					rows.add(row.getTimeInMillis() + " " + row.getOwnerName() + ", " + row.getDescription());
				}
			}
			Collections.sort(rows);
			return rows;
		};
		List<String> first = null;
		int cached = 0;
		// Three openings: the first records the rows and the cache's row count, and each later one
		// must match both exactly. Reopening must neither duplicate rows on screen nor add rows to
		// the cache.
		for (int opening = 0; opening < 3; opening++) {
			Fragment history = open(R.id.history);
			// After the "Program started" row appears, another 1.5 s gives any later loads time to
			// land before the rows are compared.
			mHost.waitFor("yesterday's program start on the Events page", () -> eventRows.apply(history).stream().anyMatch(row -> row.endsWith("Program started")));
			mHost.runFor(1500);
			if (first == null) {
				first = eventRows.apply(history);
				cached = HistoryTable.getDataNumber(cache);
				// The first list must hold no duplicate rows and must include a "Notification
				// sent" event; the rows are the failure message.
				assertTrue(first.toString(), first.stream().distinct().count() == first.size() && first.stream().anyMatch(row -> row.endsWith("Notification sent")));
			} else {
				assertEquals("the Events page after reopening " + opening, first, eventRows.apply(history));
				assertEquals("history rows in the cache", cached, HistoryTable.getDataNumber(cache));
			}
			// Going to People leaves History, so the next open() builds it afresh.
			open(R.id.people);
		}
	}

	@Test
	public void programSwitchedOnIsEnabledOnTheGateway() throws Exception {
		open(R.id.scenarios);
		mHost.waitFor("the home's programs", () -> mHost.shows("Siren off"));
		// Climbs from the program's label to its program_root row, where its switch sits.
		View row = AndroidHost.findText(mMain.getWindow().getDecorView(), "Siren off");
		while (row.getId() != R.id.program_root) row = (View) row.getParent();
		row.findViewById(R.id.program_switch).performClick();
		mHost.waitFor("the program enabled on the gateway, its action kept", () -> {
			// Rule 2 must come back enabled with a siren as its first peripheral action, so
			// enabling must not drop the rule's actions.
			PbRule rule = AndroidHost.askGateway(PbQuery.newBuilder().addRule(PbRule.newBuilder().setId(2))).getRule(0);
			return !rule.getDisabled() && rule.getPeripheralAction(0).hasSiren();
		});
	}

	@Test
	public void programEditedOpensTheSelectedProgram() throws Exception {
		Fragment programs = open(R.id.scenarios);
		mHost.waitFor("the home's programs", () -> mHost.shows("Siren off") && mHost.shows("Lamp at sunset"));
		ListView list = (ListView) programs.getView().findViewById(android.R.id.list);
		// Positions are looked up by name because the list can hold items that are not IRule, such
		// as group headers.
		int lamp = rowOf(list, "Lamp at sunset"), siren = rowOf(list, "Siren off");
		// A long click on the lamp row starts the contextual action mode. Then Siren off is
		// clicked and the lamp clicked again, so the edit must open Siren off, the rule with id 2
		// that the last assertion checks.
		list.getOnItemLongClickListener().onItemLongClick(list, null, lamp, list.getItemIdAtPosition(lamp));
		list.performItemClick(null, siren, list.getItemIdAtPosition(siren));
		list.performItemClick(null, lamp, list.getItemIdAtPosition(lamp));
		// mActionMode is private, so reflection reaches the contextual menu and its edit action.
		Field mode = programs.getClass().getDeclaredField("mActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(programs)).getMenu().performIdentifierAction(R.id.program_contextual_edit, 0);
		mHost.waitFor("the rule editor", () -> mHost.top() instanceof RuleEditorActivity);
		assertEquals("the program edited", 2, mHost.top().getIntent().getLongExtra(RuleEditorActivity.EXTRA_ID, -1));
	}

	/**
	 * Returns the first position whose item is an IRule with exactly this name, skipping other
	 * items, or -1 if none matches.
	 */
	private static int rowOf(ListView list, String rule) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof IRule && ((IRule) list.getItemAtPosition(i)).getName().equals(rule)) return i;
		}
		return -1;
	}

	@Test
	public void programSavedWithCustomDaysAndNoDayCheckedIsSaved() throws Exception {
		Fragment programs = open(R.id.scenarios);
		mHost.waitFor("the home's programs", () -> mHost.shows("Lamp at sunset"));
		ListView list = (ListView) programs.getView().findViewById(android.R.id.list);
		int lamp = rowOf(list, "Lamp at sunset");
		list.performItemClick(null, lamp, list.getItemIdAtPosition(lamp));
		mHost.waitFor("the program's editor", () -> mHost.top() instanceof RuleEditorActivity);
		// "Custom days", whose listener Android calls at the next layout
		Spinner days = (Spinner) mHost.top().findViewById(R.id.schedule_select_days);
		days.setSelection(1);
		// Calling the listener by hand with position 1 makes the "Custom days" choice take effect
		// now rather than at the next layout.
		days.getOnItemSelectedListener().onItemSelected(days, days.getSelectedView(), 1, 1);
		// Unchecks all seven day boxes, leaving custom days with none chosen.
		for (int day : new int[] {R.id.schedule_Monday, R.id.schedule_Tuesday, R.id.schedule_Wednesday, R.id.schedule_Thursday,
				R.id.schedule_Friday, R.id.schedule_Saturday, R.id.schedule_Sunday}) {
			((CheckBox) mHost.top().findViewById(day)).setChecked(false);
		}
		// Saving through the check_rule menu item; the test passes once the editor closes and
		// MainActivity is back on top.
		mHost.top().onOptionsItemSelected(new RoboMenuItem(R.id.check_rule));
		mHost.waitFor("the program saved", () -> mHost.top() instanceof MainActivity);
	}

	@Test
	public void addingARemoteDeviceShowsAToken() throws Exception {
		// Starts the cloud server on its port and connects the running gateway to it before the
		// Connection section opens.
		GatewayStandIn.running().connectCloud(CloudStandIn.start(CloudStandIn.PORT));
		Fragment connection = open(R.id.connection);
		connection.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_device));
		// Choosing remote in the add-device dialog opens a second dialog, which becomes the latest
		// one.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.remote).performClick();
		AlertDialog remote = ShadowAlertDialog.getLatestAlertDialog();
		TextView token = (TextView) remote.findViewById(R.id.token_text);
		// The token must be non-empty and the result view fully opaque before the wait ends.
		mHost.waitFor("the pairing token", () -> token.length() > 0 && remote.findViewById(R.id.result).getAlpha() == 1);
	}

	@Test
	public void debugPairingRequestShowsAToken() throws Exception {
		GatewayStandIn.running().connectCloud(CloudStandIn.start(CloudStandIn.PORT));
		open(R.id.debug);
		mMain.findViewById(R.id.createPairingRequest).performClick();
		TextView token = (TextView) mMain.findViewById(R.id.pairingRequest);
		mHost.waitFor("the pairing token", () -> token.length() > 0);
	}

	@Test
	public void firmwareUpdatePlayedToItsEndLeavesOneToDo() throws Exception {
		// Opens the notices list through helpers shared with UpdateNoticeTest.
		ListView notices = UpdateNoticeTest.openList(UpdateNoticeTest.openNotices(mMain));
		String two = mMain.getString(R.string.notification_firmware_update_multiple, 2);
		// Also waits for the list to have laid-out children, because the click below takes
		// getChildAt(row).
		mHost.waitFor("two firmware updates offered", () -> UpdateNoticeTest.rowOf(notices, two) >= 0 && notices.getChildCount() > 0);
		int row = UpdateNoticeTest.rowOf(notices, two);
		notices.performItemClick(notices.getChildAt(row), row, row);
		mHost.tap(R.id.update_start_button);
		// Completion is read from the gateway: the Lamp, peripheral switch-1, must report software
		// version 1.5.
		mHost.waitFor("the Lamp on its new firmware", () -> AndroidHost.askGateway(PbQuery.newBuilder().addPeripheral(PbPeripheral.newBuilder().setUid("switch-1")))
				.getPeripheral(0).getSwVersion().equals("1.5"));
		// The one-update plural text must reach the Firmware screen's header, and the notices list
		// must switch to the single-update notice.
		String one = mMain.getResources().getQuantityString(R.plurals.firmware_update_request_text, 1, 1);
		mHost.waitFor("the Firmware screen's header counting one update left", () -> mHost.shows(one));
		mHost.waitFor("one firmware update left", () -> UpdateNoticeTest.rowOf(notices, mMain.getString(R.string.notification_firmware_update_single)) >= 0);
	}

	/**
	 * The method-level Config adds the PackageMonitorOnHost shadow on top of the class's
	 * TabletWithGateway application.
	 */
	@Test
	@Config(shadows = ActivitiesInflateTest.PackageMonitorOnHost.class)
	public void cameraPictureOpensInTheGallery() throws Exception {
		AndroidHost.tapTile(mMain, "Hall camera");
		// Waits until image_top exists, is clickable and holds a drawable, so the click below has
		// a picture to open.
		mHost.waitFor("the camera's latest picture in full screen", () -> {
			ImageView top = (ImageView) mMain.findViewById(R.id.image_top);
			return top != null && top.isClickable() && top.getDrawable() != null;
		});
		mMain.findViewById(R.id.image_top).performClick();
		mHost.waitFor("the gallery showing the camera's picture", () -> mHost.top() instanceof CameraGalleryActivity
				&& showsPicture((ViewGroup) mHost.top().findViewById(R.id.camera_gallery_view), 320, 240));
	}

	/**
	 * Scans each child of the gallery, cast to ImageView, for a BitmapDrawable of exactly width by
	 * height; an empty gallery gives false.
	 */
	private static boolean showsPicture(ViewGroup gallery, int width, int height) {
		for (int i = 0; i < gallery.getChildCount(); i++) {
			Drawable d = ((ImageView) gallery.getChildAt(i)).getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
					&& ((BitmapDrawable) d).getBitmap().getHeight() == height) return true;
		}
		return false;
	}

	/**
	 * Returns whatever sits in fragment_content after 200 ms of host time, so callers that need
	 * the section's data still wait for it themselves.
	 */
	private Fragment open(int section) throws Exception {
		mMain.findViewById(section).performClick();
		mHost.runFor(200);
		return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
	}
}
