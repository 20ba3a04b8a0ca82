/*
 * Checks that no update notice appears when the Tag Manager container published through the
 * inherited application's onCreate holds app version 38 and no gateway version. UpdateNoticeTest's
 * comment calls 38 this app's own versionCode.
 */
package com.raltatro.athome.center.systemnotification;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.R;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Tag Manager server publishes this app's own version and no gateway version: no notice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NoUpdateNoticeTest.NothingNewerPublished.class, qualifiers = "sw600dp")
public class NoUpdateNoticeTest {
	public static class NothingNewerPublished extends UpdateNoticeTest.NewerAppPublished {
		@Override
		String container() {
			// Same JSON shape as the parent's container, without the gateway version key.
			return "{\"HAcenter_Android_LatestPublicVersion\": \"38\"}";
		}
	}

	@After
	public void stop() {
		GatewayStandIn.stop();
	}

	@Test
	public void sameAppVersionShowsNoNotice() throws Exception {
		AndroidHost host = new AndroidHost();
		View notices = UpdateNoticeTest.startAndOpenNotices(host);
		// Waits 2 s so the container has been read before the list is checked; checked any
		// earlier, an absent notice would prove nothing.
		host.runFor(2000);
		ListView list = UpdateNoticeTest.openList(notices);
		// rowOf gives -1 when no row's message matches the update text.
		assertEquals(-1, UpdateNoticeTest.rowOf(list, host.top().getString(R.string.notification_update_available_text_haca)));
	}
}
