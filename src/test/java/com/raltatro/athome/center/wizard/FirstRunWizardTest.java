package com.raltatro.athome.center.wizard;

import static org.junit.Assert.assertEquals;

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

/**
 * A home with nothing paired and the mail service on opens the full wizard on the tablet: the
 * gateway's sign-in screen comes back, a room is added in the rooms step, the pairing choice is
 * left with Skip, and the home's rooms show the new room, which the gateway holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class FirstRunWizardTest {
	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	@Test
	public void roomAddedInTheFirstRunWizardIsOnTheGateway() throws Exception {
		GatewayStandIn.start(GatewayStandIn.PORT, getClass().getResourceAsStream("first-run-home.textproto"));
		AndroidHost host = new AndroidHost();
		host.launchApp();
		host.waitFor("rooms step", () -> host.top() instanceof WizardActivity && host.shows("No room yet"));
		host.tap(R.id.rooms_add_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Kitchen");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the room listed", () -> host.shows("Kitchen"));
		host.tap(R.id.done_button);
		host.tap(R.id.checker_button_done);
		host.waitFor("the home's rooms", () -> host.activities().stream().anyMatch(a -> a instanceof MainActivity
				&& AndroidHost.hasText(a.getWindow().getDecorView(), "Kitchen")));

		PbQuery groups = AndroidHost.askGateway(PbQuery.newBuilder().addGroupData(PbGroupData.newBuilder().setGroup("*")));
		assertEquals("Kitchen", groups.getGroupData(0).getGroup());
	}
}
