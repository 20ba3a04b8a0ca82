/*
 * The first test pairs a home under a fresh random UUID, builds MainActivity directly and clicks
 * drawer items. assertSection then checks the shown fragment, the selected item and the action bar
 * title. The second test launches the app as TabletWithGateway through AndroidHost, closes the
 * help overlay and clicks each drawer item in turn. NAME_ASCENDING runs drawerSwitches before
 * drawerWith, since S sorts before W.
 */
package com.raltatro.athome.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.DebugFragment;
import com.raltatro.athome.center.ui.connection.ConnectionFragmentClient;
import com.raltatro.athome.center.ui.help.HelpOverlayActivity;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.connect.home.AHome;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity's sections on a phone whose home is not reachable: the connection section shows,
 * the home's sections grey out, and the drawer switches between the sections left usable. On a
 * home tablet beside the gateway, every section of the drawer opens on the connected home. The
 * tablet runs last: the app keeps static state (the local gateway found, the homes) for the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivitySectionsTest {

	/**
	 * Set only by the first test; JUnit gives each test a new instance, so it is null in the
	 * second and removeTheHome skips the removal there.
	 */
	private Home mHome;
	private ActivityController<MainActivity> mController;

	@After
	public void removeTheHome() {
		if (mController != null) mController.pause().stop().destroy();
		// Removing the paired home keeps it out of HomeManager's instance for the tests that
		// follow.
		if (mHome != null) HomeManager.getInstance().removeHome(RuntimeEnvironment.getApplication(), mHome);
	}

	@Test
	public void drawerSwitchesSectionsWhileTheHomeIsNotConnected() {
		// onAHomePaired returns the Home that is kept in mHome for removal afterward.
		mHome = HomeManager.getInstance().onAHomePaired(RuntimeEnvironment.getApplication(), new AHome(UUID.randomUUID(), "Home"));
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = mController.get();
		idle();

		assertSection(activity, R.id.connection, ConnectionFragmentClient.class, R.string.main_activity_connection_to_title);
		assertFalse(activity.findViewById(R.id.rooms).isEnabled());
		assertFalse(activity.findViewById(R.id.history).isEnabled());

		// the user opens the drawer and taps Debug; the drawer closes on the new section
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View drawer = activity.findViewById(R.id.drawer);
		drawerLayout.openDrawer(drawer);
		// The idle lets the drawer finish opening before the item is clicked.
		idle();
		activity.findViewById(R.id.debug).performClick();
		// Commits the section's fragment transaction now, so assertSection reads the new fragment
		// and not the old one.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertSection(activity, R.id.debug, DebugFragment.class, R.string.main_activity_debug_title);
		assertFalse(activity.findViewById(R.id.connection).isSelected());
		// The drawer closes over time on the looper, so its state is checked only after idling.
		idle();
		assertFalse(drawerLayout.isDrawerOpen(drawer));

		drawerLayout.openDrawer(drawer);
		idle();
		activity.findViewById(R.id.connection).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertSection(activity, R.id.connection, ConnectionFragmentClient.class, R.string.main_activity_connection_to_title);
		assertFalse(activity.findViewById(R.id.debug).isSelected());
	}

	@Test
	@Config(application = TabletWithGateway.class)
	public void drawerWithTheConnectedHomeOpensEverySection() throws Exception {
		try {
			AndroidHost host = new AndroidHost();
			host.launchApp();
			// The rooms are awaited first, and the help overlay only after that, as the top
			// activity over the main screen.
			host.waitFor("main screen with the home's rooms", () -> host.shows("Living room"));
			host.waitFor("help overlay", () -> host.top() instanceof HelpOverlayActivity);
			host.top().findViewById(R.id.help_overlay_ok).performClick();
			host.waitFor("main screen", () -> host.top() instanceof MainActivity);
			MainActivity activity = (MainActivity) host.top();
			// tags and ids are paired by index; Rooms comes last, so the loop ends back on the
			// rooms section.
			String[] tags = { "People", "Programs", "Accessories", "History", "Connection", "Debug", "Rooms" };
			int[] ids = { R.id.people, R.id.scenarios, R.id.accessories, R.id.history, R.id.connection, R.id.debug, R.id.rooms };
			for (int i = 0; i < ids.length; i++) {
				activity.findViewById(ids[i]).performClick();
				// One real second of AndroidHost steps lets the switch and its fragment work run.
				host.runFor(1000);
				assertTrue(activity.findViewById(ids[i]).isSelected());
				Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
				// Each section's fragment is tagged MainActivity-, then its name, then Fragment,
				// for example MainActivity-PeopleFragment.
				assertEquals("MainActivity-" + tags[i] + "Fragment", shown.getTag());
				assertTrue(tags[i], shown.isResumed());
			}
		} finally {
			GatewayStandIn.stop();
		}
	}

	private static void assertSection(MainActivity activity, int itemId, Class<? extends Fragment> fragment, int title) {
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		// The message is String.valueOf(shown), so a failure names the fragment that was found, or
		// null if there is none.
		assertTrue(String.valueOf(shown), fragment.isInstance(shown));
		assertTrue(activity.findViewById(itemId).isSelected());
		assertEquals(activity.getString(title), String.valueOf(activity.getActionBar().getTitle()));
	}

	private static void idle() {
		// Advances the main looper's clock by 500 ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
	}
}
