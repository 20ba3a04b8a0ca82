package com.raltatro.athome.center.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.RemoteHome;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A phone (no gateway on it) learns where its home is when it connects to the home on the LAN, and
 * the avatar service that the app starts then reports the phone at home or away from the
 * geofences, as the device's location (Robolectric's LocationManager) moves.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceLocationTest {
	private static final double HOME_LAT = 48.8566;
	private static final double HOME_LON = 2.3522;

	@Test
	public void homeThenAwayFromTheDeviceLocation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.enableGps();
		// the geofence provider alone
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(HAcenterAvatarService.WIFI_AVATAR_ENABLED, false).commit();
		runStartedServices(app);
		idle(1);

		// the phone is at home and connects to it over the LAN: the home's position is taken
		AndroidHost.moveDevice(HOME_LAT, HOME_LON);
		UUID homeId = UUID.randomUUID();
		Home home = new RemoteHome(app, new AHome(homeId, "Home"), HomeManager.getInstance().new HomeManagerCallbacks()) {
			@Override
			public boolean isInRange() {
				return true;
			}
		};
		GlobalEventBus.post(new Home.HomeStateEvent(home, Home.ConnectionState.STATE_CONNECTED,
				Home.ErrorState.OK, ErrorType.OK, null));
		// the position is taken for 5 s after connecting
		idle(6);
		assertEquals(PbLocationStatus.LOCATION_HOME, HAcenterAvatarService.getLocations().get(homeId.toString()));

		// 300 m away: the geofences say close (the service keeps HOME, which scores higher, until it ages)
		AndroidHost.moveDevice(HOME_LAT + 0.0027, HOME_LON);
		idle(1);
		assertEquals(PbLocationStatus.LOCATION_CLOSE, GeofenceLocationProvider.getLocationProvider(app).getLocationforHome(homeId.toString()));

		// 2 km away
		AndroidHost.moveDevice(HOME_LAT + 0.018, HOME_LON);
		idle(1);
		assertEquals(PbLocationStatus.LOCATION_AWAY, HAcenterAvatarService.getLocations().get(homeId.toString()));

		// the geofence setting turned off and on again, then back home
		setGeofenceEnabled(app, false);
		setGeofenceEnabled(app, true);
		AndroidHost.moveDevice(HOME_LAT, HOME_LON);
		idle(1);
		assertEquals(PbLocationStatus.LOCATION_HOME, HAcenterAvatarService.getLocations().get(homeId.toString()));
	}

	private static void setGeofenceEnabled(Application app, boolean on) throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(HAcenterAvatarService.GEOFENCE_AVATAR_ENABLED, on).commit();
		idle(1);
	}


	/** Android's part: runs the services that the app starts. */
	private static void runStartedServices(Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static void idle(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}
}
