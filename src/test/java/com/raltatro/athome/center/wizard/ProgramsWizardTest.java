/*
 * Starts the gateway with a home holding a camera, opens the peripheral wizard from the options
 * menu and pairs a motion tag with pairMotionTag, which the first-run wizard test also calls. Once
 * the program wizard shows, the test finds the row with the program's text, selects it as a list
 * item, goes on and confirms the dialog. It then asks the gateway for its rules and checks the
 * first rule's trigger uid, its magnet event and its picture action.
 */
package com.raltatro.athome.center.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding a motion tag to a home that holds a camera: once paired, the program wizard opens, and
 * the program chosen there is saved on the gateway with that row's trigger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class ProgramsWizardTest {
	/**
	 * JUnit runs this after each test, passed or failed, so the gateway does not run on into the
	 * next test.
	 */
	@After
	public void stopGateway() {
		GatewayStandIn.stop();
	}

	/** From the add-accessory choice: pairs the home's new motion tag and keeps its given name. */
	static void pairMotionTag(AndroidHost host) throws Exception {
		host.waitFor("accessory choice", () -> host.top() instanceof WizardActivity && host.shows("Motion tag"));
		View choice = AndroidHost.findText(host.top().getWindow().getDecorView(), "Motion tag");
		while (!choice.isClickable()) choice = (View) choice.getParent();
		choice.performClick();
		// The same button is tapped before pairing and again once "Paired." shows, to leave the
		// pairing step.
		host.tap(R.id.pairing_cancel_done_button);
		host.waitFor("paired", () -> host.shows("Paired."));
		host.tap(R.id.pairing_cancel_done_button);
		host.tap(R.id.continue_btn);
		// The name offered by the wizard is kept as it is.
		host.tap(R.id.assign_peripheral_name_button_done);
	}

	@Test
	public void programChosenAfterPairingIsSavedWithItsTrigger() throws Exception {
		GatewayStandIn.start(GatewayStandIn.PORT, getClass().getResourceAsStream("camera-home.textproto"));
		AndroidHost host = new AndroidHost();
		host.launchPastHelp("Mini cam");

		// A RoboMenuItem stands for the tapped menu entry, so no menu has to be shown.
		host.top().onOptionsItemSelected(new RoboMenuItem(R.id.startPeripheralWizard));
		pairMotionTag(host);

		host.waitFor("programs", () -> host.top() instanceof ProgramsWizardActivity);
		ListView list = (ListView) host.top().findViewById(R.id.programs_wizard_listview);
		String program = "When Hall tag opens, take a picture";
		// The rows can be filled in after the activity shows, so the program's text is waited for.
		host.waitFor("the programs offered", () -> AndroidHost.findText(list, program) != null);
		View row = AndroidHost.findText(list, program);
		while (row.getParent() != list) row = (View) row.getParent();
		int position = list.getPositionForView(row);
		// performItemClick goes through the list's item click listener, so the row is chosen as a
		// user tap would choose it.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.top().findViewById(R.id.programs_wizard_next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("main screen", () -> host.top() instanceof MainActivity);

		// The "*" name asks the gateway for its rules; the first one must be the new program.
		PbRule rule = AndroidHost.askGateway(PbQuery.newBuilder().addRule(PbRule.newBuilder().setName("*"))).getRule(0);
		assertEquals("motion-1", rule.getPeripheralTrigger(0).getUid());
		// The "opens" of the program's text is checked as a magnet event in the trigger.
		assertTrue(rule.toString(), rule.getPeripheralTrigger(0).getEventTrigger(0).hasMagnet());
		// "take a picture" is checked as the picture flag of the rule's first action.
		assertTrue(rule.toString(), rule.getPeripheralAction(0).getPicture());
	}
}
