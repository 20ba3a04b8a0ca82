package com.raltatro.athome.center.systemnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.tagmanager.TagManager;
import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The Tag Manager server publishes an app newer than this one (versionCode 38): the tablet offers the update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateNoticeTest.NewerAppPublished.class, qualifiers = "sw600dp")
public class UpdateNoticeTest {
	/** The tablet, once the server has published an app newer than this one. */
	public static class NewerAppPublished extends TabletWithGateway {
		String container() {
			return "{\"HAcenter_Android_LatestPublicVersion\": \"39\", \"Gateway_LatestPublicVersion\": \"38\"}";
		}

		@Override
		public void onCreate() {
			try {
				TagManager.sServerFolder = Files.createTempDirectory("tagmanager").toFile();
				Files.write(new File(TagManager.sServerFolder, "GTM-XXXXXX.json").toPath(), container().getBytes());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	@After
	public void stop() {
		GatewayStandIn.stop();
	}

	/** Starts the app to its rooms and opens the action bar's notification item of the main screen. */
	static View startAndOpenNotices(AndroidHost host) throws Exception {
		host.launchApp();
		host.waitFor("main screen with the home's rooms", () -> host.activities().stream().anyMatch(a -> a instanceof MainActivity
				&& AndroidHost.hasText(a.getWindow().getDecorView(), "Living room")));
		return openNotices(host.activities().stream().filter(a -> a instanceof MainActivity).findFirst().get());
	}

	/** Opens the action bar's notification item of the main screen. */
	public static View openNotices(Activity main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		View notices = menu.findItem(R.id.system_notifications).getActionProvider().onCreateActionView();
		((ViewGroup) main.getWindow().getDecorView()).addView(notices);
		return notices;
	}

	/** Opens the notification item's list and returns it; the rows are the app's notices, in its order. */
	public static ListView openList(View notices) {
		notices.findViewById(android.R.id.background).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
	}

	/** The row of the notice with that message, or -1. */
	public static int rowOf(ListView list, String message) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (message.equals(((SystemNotificationItemData) list.getAdapter().getItem(i)).getMessage())) return i;
		}
		return -1;
	}

	@Test
	public void newerAppShowsUpdateAvailableAndTapOpensTheStore() throws Exception {
		AndroidHost host = new AndroidHost();
		View notices = startAndOpenNotices(host);
		host.waitFor("the update notice", () -> AndroidHost.hasText(notices, "Update available"));

		ListView list = openList(notices);
		host.runFor(100);
		int row = rowOf(list, host.top().getString(R.string.notification_update_available_text_haca));
		list.performItemClick(list.getChildAt(row), row, row);
		assertEquals("market://details?id=com.raltatro.athome.center",
				shadowOf(host.top()).getNextStartedActivityForResult().intent.getDataString());
	}
}
