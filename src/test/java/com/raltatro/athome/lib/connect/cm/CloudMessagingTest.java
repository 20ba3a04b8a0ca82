/*
 * Drives cloud messages end to end under Robolectric and checks per-home notifications, with two
 * static helpers that CloudMessagingTokenTest also imports. The first test waits for the GCM
 * registration id, pairs a home, delivers a Bundle through GoogleCloudMessaging, then polls,
 * running started services and idling the main looper, until a notification shows. The second test
 * calls Home.onNotificationReceived directly, without GCM. Both add homes to the HomeManager
 * singleton and remove them at the end.
 */
package com.raltatro.athome.lib.connect.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.lib.connect.home.AHome;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A phone paired with a home gets a cloud message for that home: the app registers at GCM on its
 * own start, the message comes to its manifest receiver, the receiver's service hands it to the
 * home, and the home shows it as a system notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {

	@Test
	public void displayMessageForAPairedHomeBecomesANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app registers by itself when it starts online
		waitFor("GCM registration", () -> !CloudMessagingReceiver.getRegId(app).isEmpty());
		String regId = CloudMessagingReceiver.getRegId(app);

		UUID homeId = UUID.randomUUID();
		Home home = HomeManager.getInstance().onAHomePaired(app, new AHome(homeId, "Home"));
		assertNotNull(home);

		Bundle data = new Bundle();
		data.putString("home", homeId.toString());
		// The message field is URL-encoded JSON, yet the notification must show the plain "Front
		// door opened", so the test relies on decoding along the way.
		data.putString("message", URLEncoder.encode(
				"{\"type\":\"display\",\"message\":\"Front door opened\"}", "UTF-8"));
		assertTrue(GoogleCloudMessaging.deliver(app, regId, data));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Delivery only records a start of the receiver's service, and Robolectric does not run
		// started services itself, so each poll runs them before looking for a notification.
		waitFor("notification", () -> {
			runStartedServices(app);
			return !shadowOf(nm).getAllNotifications().isEmpty();
		});
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Front door opened", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// the app's singleton outlives this test: the home goes, as when the user removes it
		HomeManager.getInstance().removeHome(app, home);
	}

	@Test
	public void eachHomesNotificationOpensThatHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Home first = HomeManager.getInstance().onAHomePaired(app, new AHome(UUID.randomUUID(), "First home"));
		Home second = HomeManager.getInstance().onAHomePaired(app, new AHome(UUID.randomUUID(), "Second home"));
		first.onNotificationReceived("display", "Front door opened");
		second.onNotificationReceived("display", "Window opened");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Home home = "First home".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) ? first : second;
			// Both the tap intent and the dismiss intent must carry this home's id as
			// EXTRA_HOME_ID.
			assertEquals(home.getHomeId(), shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("EXTRA_HOME_ID"));
			assertEquals(home.getHomeId(), shadowOf(n.deleteIntent).getSavedIntent().getSerializableExtra("EXTRA_HOME_ID"));
		}
		// Checked after the loop, because with no notifications at all the loop would pass without
		// asserting anything.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		HomeManager.getInstance().removeHome(app, first);
		HomeManager.getInstance().removeHome(app, second);
	}

	/** Android's part: runs the service that the app's GCM receiver starts. */
	static void runStartedServices(Application app) throws Exception {
		Intent intent;
		// getNextStartedService removes one recorded start per call, so the loop drains every
		// start queued so far.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Starts of any other service are taken off the queue and dropped, not run.
			if (CloudMessagingReceiver.GcmIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				// startCommand(0, 1) gives no flags and start id 1.
				Robolectric.buildService(CloudMessagingReceiver.GcmIntentService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
		while (!condition.get()) {
			// The deadline is checked only while the condition is false, so a condition met on the
			// last poll still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Advances the main looper's clock by 100 ms and runs the tasks that fall due, such as
			// those posted to the main thread; the real 20 ms sleep gives other threads time.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/**
	 * Unlike BooleanSupplier, get may throw checked exceptions, so a condition can call
	 * runStartedServices.
	 */
	interface Condition {
		boolean get() throws Exception;
	}
}
