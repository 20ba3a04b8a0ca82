package com.raltatro.athome.lib.connect.cm;

import static com.raltatro.athome.lib.connect.cm.CloudMessagingTest.runStartedServices;
import static com.raltatro.athome.lib.connect.cm.CloudMessagingTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * A long cloud message comes as a push with its token only (no message field): the token goes to
 * the listeners, which fetch the body from the cloud. In a class of its own, since the app's GCM
 * registration is kept in a static that a second test of one class would find stale.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTokenTest {

	@Test
	public void tokenOnlyPushReachesTheListeners() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		waitFor("GCM registration", () -> !CloudMessagingReceiver.getRegId(app).isEmpty());
		final UUID homeId = UUID.randomUUID();
		final String[] token = new String[1];
		CloudMessagingReceiver.registerListener(new CloudMessagingNotificationListener() {
			public void onNotificationReceived(UUID homeUUID, String remoteID) {
				if (homeId.equals(homeUUID)) token[0] = remoteID;
			}
			public void onNotificationReceived(UUID homeUUID, String type, String message) {
			}
		});
		Bundle data = new Bundle();
		data.putString("home", homeId.toString());
		data.putString("token", "message-token");
		assertTrue(GoogleCloudMessaging.deliver(app, CloudMessagingReceiver.getRegId(app), data));
		waitFor("token", () -> {
			runStartedServices(app);
			return "message-token".equals(token[0]);
		});
	}
}
