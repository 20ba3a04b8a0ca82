package com.raltatro.athome.center.ui.liveview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.center.ui.CameraFullScreenItemUi;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;

/**
 * A Foscam camera's live view, its stream decoded in software (camera type 0), drawn fitted to the
 * view. Robolectric's native graphics runs on no Linux Arm machine, so the view is drawn with its
 * legacy graphics onto a canvas that notes where the picture goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class, shadows = CameraLiveViewTest.Rgb565OnHost.class)
public class CameraLiveViewTest {
	/** Robolectric's bitmap takes pixels of 4 bytes only; here it takes the decoder's RGB_565 picture too (not kept). */
	@Implements(Bitmap.class)
	public static class Rgb565OnHost extends ShadowLegacyBitmap {
		@Implementation
		protected void copyPixelsFromBuffer(Buffer src) {
		}
	}

	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	/** From the start, the Garden camera's screen, then its live view item. */
	static AndroidHost openLiveView() throws Exception {
		AndroidHost host = new AndroidHost();
		host.launchPastHelp("Garden camera");
		MainActivity main = (MainActivity) host.top();
		AndroidHost.tapTile(main, "Garden camera");
		host.waitFor("the camera's screen", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CameraFullScreenItemUi));
		main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CameraFullScreenItemUi).findFirst().get()
				.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_full_screen_camera_item_live));
		return host;
	}

	@Test
	public void softwareDecodedStreamFillsTheView() throws Exception {
		GatewayStandIn.start(GatewayStandIn.PORT, getClass().getResourceAsStream("foscam-home.textproto"));
		AndroidHost host = openLiveView();
		host.waitFor("the stream playing", () -> host.top() instanceof CameraLiveViewActivity && !host.top().findViewById(R.id.progressbar).isShown());
		host.runFor(500);
		View view = ((ViewGroup) host.top().findViewById(R.id.liveview_container)).getChildAt(0);
		RectF drawn = new RectF();
		view.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap picture, float left, float top, Paint paint) {
				drawn.set(left, top, left + picture.getWidth(), top + picture.getHeight());
			}
		});
		// the stream's 64x48 pictures fitted: as wide as the view, centred from top to bottom
		float height = view.getWidth() * 48f / 64;
		assertEquals(new RectF(0, (view.getHeight() - height) / 2, view.getWidth(), (view.getHeight() + height) / 2), drawn);
	}
}
