package com.raltatro.athome.center.systemnotification;

import static org.junit.Assert.assertFalse;

import android.view.View;

import com.raltatro.athome.center.AndroidHost;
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
			return "{\"HAcenter_Android_LatestPublicVersion\": \"38\"}";
		}
	}

	@After
	public void stop() {
		GatewayStandIn.stop();
	}

	@Test
	public void sameAppVersionShowsNoNotice() throws Exception {
		View notices = UpdateNoticeTest.startAndOpenNotices(new AndroidHost());
		assertFalse(notices.findViewById(android.R.id.background).isShown());
	}
}
