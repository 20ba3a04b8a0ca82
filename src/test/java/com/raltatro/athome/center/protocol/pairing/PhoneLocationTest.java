package com.raltatro.athome.center.protocol.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.EntryActivity;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.service.HAcenterAvatarService;
import com.raltatro.athome.center.ui.PeopleDetailsFragment;
import com.raltatro.athome.center.ui.help.HelpOverlayActivity;
import com.raltatro.athome.cloud.CloudStandIn;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A phone paired with the home on its Wi-Fi takes the home's position; linked to a person in
 * People, it is seen away and then back home by its avatar service (geofences), each change going
 * as a cloud message through the cloud stand-in to the home's gateway, and People follows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhoneLocationTest {
	private static final double HOME_LAT = 48.8566;
	private static final double HOME_LON = 2.3522;
	private static final String HOME = "hello { feature: FA_PEOPLE_MANAGER } homeAttributes { name: \"Home\" }"
			+ " users { uuid: \"1b4e28ba-2fa1-11d2-883f-0016d3cca427\" name: \"Alice\" pictureFileName: \"\" }";

	private final AndroidHost mHost = new AndroidHost();

	@After
	public void tearDown() {
		GatewayStandIn.stop();
		CloudStandIn.stop();
	}

	@Test
	public void linkedPersonShownAtHomeWhenThePhoneComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.enableGps();
		// the geofences alone place the phone
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(HAcenterAvatarService.WIFI_AVATAR_ENABLED, false).commit();
		AndroidHost.moveDevice(HOME_LAT, HOME_LON);
		GatewayStandIn gateway = GatewayStandIn.start(GatewayStandIn.PORT, new ByteArrayInputStream(HOME.getBytes(StandardCharsets.UTF_8)));
		gateway.advertise(9994);
		CloudStandIn cloud = CloudStandIn.start(CloudStandIn.PORT);
		gateway.connectCloud(cloud);
		PhoneHost.trust(cloud.getCaCertificate());
		PhoneHost.network(ConnectivityManager.TYPE_WIFI);

		// paired at home on the LAN
		mHost.launch(new Intent(app, EntryActivity.class), -1);
		mHost.waitFor("pairing menu", () -> mHost.top() != null && mHost.top().findViewById(R.id.line_button_bottom) != null);
		mHost.top().findViewById(R.id.line_button_bottom).performClick();
		mHost.waitFor("home found on the LAN", () -> mHost.top().findViewById(R.id.scroll_content) != null
				&& ((ViewGroup) mHost.top().findViewById(R.id.scroll_content)).getChildCount() > 0);
		((ViewGroup) mHost.top().findViewById(R.id.scroll_content)).getChildAt(0).performClick();
		mHost.waitFor("paired and connected", () -> mHost.top().findViewById(R.id.scroll_button).getVisibility() == View.VISIBLE);
		mHost.top().findViewById(R.id.scroll_button).performClick();
		// the first-time help over the main screen
		mHost.waitFor("help", () -> mHost.top() instanceof HelpOverlayActivity);
		mHost.top().findViewById(R.id.help_overlay_ok).performClick();
		mHost.waitFor("main screen", () -> mHost.top() instanceof MainActivity && HomeManager.getInstance().isConnected());

		// People: Alice's details, "Add a contact" lists the phone, which becomes hers
		mHost.top().findViewById(R.id.people).performClick();
		mHost.waitFor("Alice in People", () -> mHost.shows("Alice"));
		((ViewGroup) mHost.top().findViewById(android.R.id.list)).getChildAt(0).performClick();
		FragmentManager fragments = ((MainActivity) mHost.top()).getSupportFragmentManager();
		fragments.executePendingTransactions();
		for (Fragment f : fragments.getFragments()) {
			if (f instanceof PeopleDetailsFragment) f.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		}
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.device_list)).getChildAt(0).performClick();
		mHost.top().onBackPressed();

		// 2 km away (the device's position is taken as the home's for 5 s after connecting), then back home
		mHost.runFor(5000);
		AndroidHost.moveDevice(HOME_LAT + 0.018, HOME_LON);
		mHost.waitFor("Alice away", () -> mHost.shows("Away"));
		AndroidHost.moveDevice(HOME_LAT, HOME_LON);
		mHost.waitFor("Alice at home", () -> mHost.shows("At home"));
	}
}
