package com.raltatro.athome.center.ui.liveview;

import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.center.ui.CameraFullScreenItemUi;
import com.raltatro.athome.center.ui.help.HelpOverlayActivity;
import com.raltatro.athome.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** A Foscam camera's live view, its stream decoded in software (camera type 0), drawn fitted to the view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TabletWithGateway.class)
public class CameraLiveViewTest {
	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	@Test
	public void softwareDecodedStreamFillsTheView() throws Exception {
		GatewayStandIn.start(GatewayStandIn.PORT, getClass().getResourceAsStream("foscam-home.textproto"));
		AndroidHost host = new AndroidHost();
		host.launchApp();
		host.waitFor("help overlay", () -> host.top() instanceof HelpOverlayActivity);
		host.top().findViewById(R.id.help_overlay_ok).performClick();
		host.waitFor("rooms", () -> host.top() instanceof MainActivity && host.shows("Garden camera"));
		MainActivity main = (MainActivity) host.top();
		View tile = main.getWindow().getDecorView().findViewWithTag("Garden camera");
		while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
		tile.performClick();
		host.waitFor("the camera's screen", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CameraFullScreenItemUi));
		main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CameraFullScreenItemUi).findFirst().get()
				.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_full_screen_camera_item_live));
		host.waitFor("the live view", () -> host.top() instanceof CameraLiveViewActivity && liveView(host) != null && liveView(host).getWidth() > 0);
		View view = liveView(host);
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		host.waitFor("the stream's picture in the middle of the view", () -> {
			view.draw(new Canvas(shown));
			return (shown.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xffffff) != 0;
		});
		// the 64x48 stream fitted: as wide as the view, centred from top to bottom
		float scale = Math.min(view.getWidth() / 64f, view.getHeight() / 48f);
		assertNotEquals(0, shown.getPixel((int) (view.getWidth() + 64 * scale) / 2 - 2, (int) (view.getHeight() + 48 * scale) / 2 - 2) & 0xffffff);
	}

	private static View liveView(AndroidHost host) {
		ViewGroup container = (ViewGroup) host.top().findViewById(R.id.liveview_container);
		return container == null ? null : container.getChildAt(0);
	}
}
