/*
 * Pairs RF433 accessories through the app's wizards against the gateway the test application
 * provides. Before each test a fresh host launches the app past its help to a screen showing
 * "Living room". The tests drive the wizards by visible text through tap, which waits for the
 * text, climbs to a clickable or list-row view and clicks it the way that view needs. One test
 * learns a shutter from the accessory wizard and checks it on the gateway and in the Bedroom
 * group. Another pairs a plug from the debug menu and names it, and the last checks that Back from
 * the learn step returns to the step just before it.
 */
package com.raltatro.athome.center.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.TabletWithGateway;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.protocol.AppProtocol.PbGroupData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** RF433 accessories paired through the wizards, beside the gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TabletWithGateway.class)
public class RF433WizardTest {
	/**
	 * Built with each test instance, so every test drives its own host.
	 */
	private final AndroidHost mHost = new AndroidHost();

	@Before
	public void startApp() throws Exception {
		// Runs before each test; the text names the screen to wait for past the help.
		mHost.launchPastHelp("Living room");
	}

	@After
	public void stopGateway() {
		// JUnit runs this after each test, passed or failed, so the gateway does not run on into
		// the next test.
		GatewayStandIn.stop();
	}

	@Test
	public void shutterLearntAndSavedShowsInItsRoom() throws Exception {
		mHost.top().onOptionsItemSelected(new RoboMenuItem(R.id.startPeripheralWizard));
		// The texts are tapped in order; tap waits for each one to show and be enabled, so no
		// separate wait is needed between steps.
		for (String text : new String[] {"Shutter (433 MHz)", "BLYSS", "Next", "Learn \"Up\"", "Learn \"Down\"", "Next", "Done", "Bedroom", "Done"}) {
			tap(text);
		}
		mHost.waitFor("the shutter in the Bedroom", () -> mHost.top() instanceof MainActivity && mHost.shows("Shutter (433 MHz)"));

		// The gateway is asked for peripherals of the shutter's type, and the first one returned
		// must be the new shutter.
		PbPeripheral shutter = AndroidHost.askGateway(PbQuery.newBuilder().addPeripheral(PbPeripheral.newBuilder().setType("Rf433Shutter"))).getPeripheral(0);
		assertEquals(PbPeripheral.PbPeripheralStatus.ONLINE, shutter.getStatus());
		// The second data item of the first replay request holds the command text checked here.
		assertEquals("Close", shutter.getRf433Replay().getRf433ReplayRequest(0).getRequest().getRequestData(1).getStringValue());
		PbGroupData bedroom = AndroidHost.askGateway(PbQuery.newBuilder().addGroupData(PbGroupData.newBuilder().setGroup("Bedroom"))).getGroupData(0);
		// The new element is the last one in the Bedroom group, and its first parameter is the
		// shutter's uid.
		assertEquals(shutter.getUid(), bedroom.getElement(bedroom.getElementCount() - 1).getParam(0));
	}

	@Test
	public void debugPairingLearntAndNamedOnTheGateway() throws Exception {
		// The debug view opens the debug menu, a second way into RF433 pairing.
		mHost.top().findViewById(R.id.debug).performClick();
		tap("Pair an RF433 accessory");
		tap("DI.O");
		mHost.waitFor("the plug's first step", () -> mHost.shows("Plug (433 MHz)"));
		for (String text : new String[] {"Next", "Learn \"On\"", "Learn \"Off\"", "Next"}) {
			tap(text);
		}
		// The name field may exist before its step shows, so both its presence and its visibility
		// are checked.
		mHost.waitFor("the name step", () -> mHost.top().findViewById(R.id.assign_peripheral_name_edit_text) != null
				&& mHost.top().findViewById(R.id.assign_peripheral_name_edit_text).isShown());
		((EditText) mHost.top().findViewById(R.id.assign_peripheral_name_edit_text)).setText("Desk lamp");
		tap("Done");
		mHost.waitFor("the wizard's end", () -> mHost.top() instanceof MainActivity);

		PbQuery.Builder plug = PbQuery.newBuilder().addPeripheral(PbPeripheral.newBuilder().setType("Rf433Plug"));
		// The name reaches the gateway asynchronously, so it is polled. The builder is reused and
		// a new query is built from it each time.
		mHost.waitFor("the plug's name on the gateway", () -> "Desk lamp".equals(AndroidHost.askGateway(plug).getPeripheral(0).getName()));
		assertEquals(PbPeripheral.PbPeripheralStatus.ONLINE, AndroidHost.askGateway(plug).getPeripheral(0).getStatus());
	}

	@Test
	public void backFromTheLearnStepShowsTheStepBefore() throws Exception {
		mHost.top().findViewById(R.id.debug).performClick();
		tap("Pair an RF433 accessory");
		tap("DI.O");
		mHost.waitFor("the plug's first step", () -> mHost.shows("Plug (433 MHz)"));
		tap("Next");
		mHost.waitFor("the learn step", () -> mHost.shows("Learn \"On\""));
		// Back is sent to the activity directly, and 500 ms of running lets the wizard change step
		// before the checks.
		mHost.top().onBackPressed();
		mHost.runFor(500);
		// the intro step comes back, not the brand choice before it
		assertTrue(mHost.shows("Plug (433 MHz)"));
		// The brand choice must not be what Back brought up.
		assertFalse(mHost.shows("DI.O"));
	}

	/** Waits for the shown text whose view (or the view or list row holding it) can be tapped, then taps it. */
	private void tap(String text) throws Exception {
		// A one-element array carries the found view out of the lambda, which may capture only
		// effectively final locals.
		View[] target = new View[1];
		mHost.waitFor("\"" + text + "\" to tap", () -> {
			View v = AndroidHost.findText(mHost.top().getWindow().getDecorView(), text);
			while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
			target[0] = v;
			// Keeps waiting while the text is missing or its view is disabled.
			return v != null && v.isEnabled();
		});
		// A list row is clicked through performItemClick so the list's item click listener fires;
		// performClick on the row would bypass it.
		if (target[0].getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) target[0].getParent();
			int position = list.getPositionForView(target[0]);
			list.performItemClick(target[0], position, list.getItemIdAtPosition(position));
		} else {
			target[0].performClick();
		}
	}
}
