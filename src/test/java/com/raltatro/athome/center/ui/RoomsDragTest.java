/*
 * Launches the app past its help to the screen showing the Lamp tile, then finds the tile's frame
 * by climbing up from its label and long-presses it. Synthetic drag events are dispatched to the
 * decor view in window coordinates, with the tile as local state. The drag moves to the pager's
 * middle, is held near its right edge, and frames are drawn so the pager's scroll can run. It is
 * then dropped a quarter of the way across the new page. The gateway is polled until the Bedroom
 * group lists switch-1, and the Living room group must no longer list it.
 */
package com.raltatro.athome.center.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.View;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.protocol.AppProtocol.PbGroupData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/**
 * Rooms screen: a long press on a tile starts a drag; held at the pager's right edge it turns to
 * the next room and dropped there, the tile's element ends in that room's group on the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class RoomsDragTest {
	/**
	 * JUnit runs this after each test, passed or failed, so the gateway does not run on into the
	 * next test.
	 */
	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	@Test
	public void tileDraggedIntoTheNextRoomEndsInItsGroup() throws Exception {
		AndroidHost host = new AndroidHost();
		host.launchPastHelp("Lamp");
		View decor = host.top().getWindow().getDecorView();
		View tile = AndroidHost.findText(decor, "Lamp");
		while (tile.getId() != R.id.element_frame) tile = (View) tile.getParent();
		// performLongClick returns true only when a listener handled the long press, here by
		// starting the drag.
		assertTrue(tile.performLongClick());
		// Lets the drag start reach Robolectric's window manager, which records the clip data read
		// below.
		host.runFor(100);

		// Android hands the drag to the window's views, in window coordinates, the tile as local state
		ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
		View pager = host.top().findViewById(R.id.pager);
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// The y coordinate lies 80% of the way down the pager, in window coordinates like the
		// pager's left edge in at[0].
		float y = at[1] + pager.getHeight() * 0.8f;
		drag(decor, DragEvent.ACTION_DRAG_STARTED, 0, 0, tile, clip);
		drag(decor, DragEvent.ACTION_DRAG_LOCATION, at[0] + pager.getWidth() / 2f, y, tile, clip);
		// 20 px in from the pager's right edge; the same point is sent again after 400 ms, so the
		// drag is seen held at the edge over time.
		drag(decor, DragEvent.ACTION_DRAG_LOCATION, at[0] + pager.getWidth() - 20, y, tile, clip);
		host.runFor(400);
		drag(decor, DragEvent.ACTION_DRAG_LOCATION, at[0] + pager.getWidth() - 20, y, tile, clip);
		// the pager scrolls to the next room as frames are drawn
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 40 frames of 20 ms each give the pager 800 ms of drawn frames to scroll.
		for (int i = 0; i < 40; i++) {
			host.runFor(20);
			decor.draw(canvas);
		}
		// A quarter of the pager's width lies inside the page now shown, where the tile is
		// dropped.
		drag(decor, DragEvent.ACTION_DRAG_LOCATION, at[0] + pager.getWidth() / 4f, y, tile, clip);
		drag(decor, DragEvent.ACTION_DROP, at[0] + pager.getWidth() / 4f, y, tile, clip);
		drag(decor, DragEvent.ACTION_DRAG_ENDED, 0, 0, tile, clip);

		// The element reaches the gateway asynchronously, so its text form is polled until the
		// Bedroom group names switch-1.
		host.waitFor("the lamp in the bedroom on the gateway", () -> AndroidHost.askGateway(PbQuery.newBuilder()
				.addGroupData(PbGroupData.newBuilder().setGroup("Bedroom"))).getGroupData(0).toString().contains("\"switch-1\""));
		PbQuery living = AndroidHost.askGateway(PbQuery.newBuilder().addGroupData(PbGroupData.newBuilder().setGroup("Living room")));
		// The element must have left the Living room group, not just been added to Bedroom.
		assertFalse(living.toString(), living.toString().contains("\"switch-1\""));
	}

	/**
	 * Android hands clip data to listeners only with ACTION_DROP, so it is set for that action
	 * alone while the clip description goes with every event.
	 */
	private static void drag(View decor, int action, float x, float y, View tile, ClipData clip) {
		decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(tile)
				.setClipDescription(clip.getDescription()).setClipData(action == DragEvent.ACTION_DROP ? clip : null).setResult(true).build());
	}
}
