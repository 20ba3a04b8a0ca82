package com.raltatro.athome.center.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.MainActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A home with nothing paired and the mail service on opens the full wizard on the tablet: the
 * gateway's sign-in screen comes back, the rooms step says what to do there without the rooms
 * section's tab strip, a room is added, a motion tag is paired, the pairing choice is left with
 * Skip, the firmware step that offers the tag's update is left with its Skip/Done button, and the
 * home's rooms show the new room, which the gateway holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class FirstRunWizardTest {
	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	/** A motion tag not paired yet, with a firmware update offered. */
	private static final String MOTION_TAG = "peripheral { uid: \"motion-1\" type: \"MotionTag\" name: \"Hall tag\" connectivity: BLE"
			+ " status: NEW swVersion: \"1.0\" feature: MOTION feature: MAGNET feature: FWUPDATE fwUpdate { version: \"1.1\""
			+ " fwUpdateRequest { type: REQ_FW_UPDATE_AVAILABLE request { requestData { boolValue: true } requestData { boolValue: false } } } } }";

	@Test
	public void roomAddedInTheFirstRunWizardIsOnTheGateway() throws Exception {
		GatewayStandIn.start(GatewayStandIn.PORT, new SequenceInputStream(getClass().getResourceAsStream("first-run-home.textproto"),
				new ByteArrayInputStream(MOTION_TAG.getBytes(StandardCharsets.UTF_8))));
		AndroidHost host = new AndroidHost();
		host.launchApp();
		host.waitFor("rooms step", () -> host.top() instanceof WizardActivity && host.shows("No room yet"));
		assertTrue(host.shows(host.top().getString(R.string.wizard_rooms_main_text)));
		assertFalse(host.top().findViewById(R.id.pager).isShown());
		host.tap(R.id.rooms_add_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Kitchen");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the room listed", () -> host.shows("Kitchen"));
		host.tap(R.id.done_button);
		ProgramsWizardTest.pairMotionTag(host);
		// the pairing choice comes back as a new step; the first one, hidden, holds the first button of that id
		host.waitFor("the pairing choice again", () -> host.shows("Skip"));
		AndroidHost.findText(host.top().getWindow().getDecorView(), "Skip").performClick();
		host.waitFor("firmware step", () -> host.top() instanceof FirmwareUpdateWizardActivity);
		host.tap(R.id.update_skip_done_button);
		host.waitFor("the firmware step left for the home's rooms", () -> !(host.top() instanceof FirmwareUpdateWizardActivity)
				&& host.activities().stream().anyMatch(a -> a instanceof MainActivity && AndroidHost.hasText(a.getWindow().getDecorView(), "Kitchen")));

		PbQuery groups = AndroidHost.askGateway(PbQuery.newBuilder().addGroupData(PbGroupData.newBuilder().setGroup("*")));
		assertEquals("Kitchen", groups.getGroupData(0).getGroup());
	}
}
