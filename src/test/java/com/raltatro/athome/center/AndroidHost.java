package com.raltatro.athome.center;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.ui.help.HelpOverlayActivity;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.connect.ssl.SSLayer;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part, played on Robolectric: launches the launcher activity and each activity the app
 * starts, hands a finished activity's result to the one below it, runs the services the app starts
 * and the main looper.
 */
public class AndroidHost {
	/** An activity that runs, with how it was started. */
	private static class Running {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Running(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private static final long STEP_MILLIS = 20;

	private final Deque<Running> mStack = new ArrayDeque<>();
	private final Map<Class<?>, Service> mServices = new HashMap<>();

	public void launchApp() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
	}

	public void launch(Intent intent, int requestCode) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("-> " + cls.getSimpleName());
		if (!mStack.isEmpty()) {
			mStack.peek().controller.pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		mStack.push(new Running(controller, intent, requestCode));
		controller.setup();
	}

	/** Launches the app, closes the first start's help overlay and waits for the main screen showing that text. */
	public void launchPastHelp(String shown) throws Exception {
		launchApp();
		waitFor("help overlay", () -> top() instanceof HelpOverlayActivity);
		top().findViewById(R.id.help_overlay_ok).performClick();
		waitFor("main screen showing " + shown, () -> top() instanceof MainActivity && shows(shown));
	}

	/** Waits for the top activity's view of that id to show, then taps it. */
	public void tap(int id) throws Exception {
		waitFor("button " + id, () -> top().findViewById(id) != null && top().findViewById(id).isShown());
		top().findViewById(id).performClick();
	}

	/** Taps the room tile that the view tagged with that name belongs to. */
	public static void tapTile(Activity activity, String name) {
		View tile = activity.getWindow().getDecorView().findViewWithTag(name);
		while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
		tile.performClick();
	}

	/** Runs Android's part until the condition holds; fails after a minute. */
	public void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end && !mStack.isEmpty());
			step();
		}
	}

	/** Runs Android's part for that long. */
	public void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !mStack.isEmpty()) {
			step();
		}
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.peek().controller.get();
	}

	/** The activities running, the top one first. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Running running : mStack) {
			list.add(running.controller.get());
		}
		return list;
	}

	/** Whether a shown view of the top activity holds exactly that text. */
	public boolean shows(String text) {
		return top() != null && hasText(top().getWindow().getDecorView(), text);
	}

	/** One step: the main looper's clock moves on as much as the real one, so the app's timeouts keep their length. */
	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(STEP_MILLIS, TimeUnit.MILLISECONDS);
		runStartedServices();
		// Robolectric hands the started activities back newest first: launch them in the order the app started them
		Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
		for (ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
			started.push(next);
		}
		for (ShadowActivity.IntentForResult next : started) {
			launch(next.intent, next.requestCode);
		}
		finishActivities();
		Thread.sleep(STEP_MILLIS);
	}

	/**
	 * Destroys the activities below the top that finished, then the top one if it finished: the one
	 * below it gets its result and comes back. One top a step, so that each new top's own starts are
	 * seen first.
	 */
	private void finishActivities() {
		Running top = mStack.peek();
		for (Iterator<Running> it = mStack.iterator(); it.hasNext();) {
			Running running = it.next();
			if (running != top && running.controller.get().isFinishing()) {
				it.remove();
				running.controller.destroy();
			}
		}
		if (top.controller.get().isFinishing()) {
			mStack.pop();
			top.controller.pause().stop().destroy();
			if (!mStack.isEmpty()) {
				Running below = mStack.peek();
				if (top.requestCode >= 0) {
					ShadowActivity finished = shadowOf(top.controller.get());
					shadowOf(below.controller.get()).receiveResult(top.intent, finished.getResultCode(), finished.getResultIntent());
				}
				if (!below.controller.get().isFinishing()) {
					below.controller.restart().resume();
				}
			}
		}
	}

	private void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = mServices.get(cls);
			if (service == null) {
				@SuppressWarnings("unchecked")
				Service created = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
				mServices.put(cls, service = created);
			}
			service.onStartCommand(intent, 0, 1);
		}
	}

	/** Whether a shown TextView under the view holds exactly that text. */
	public static boolean hasText(View view, String text) {
		return findText(view, text) != null;
	}

	/** Asks the gateway stand-in on localhost as one more app would (a GET of what query names), and returns its answer. */
	public static PbQuery askGateway(PbQuery.Builder query) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), GatewayStandIn.PORT)) {
			SSLayer frames = new SSLayer(socket, null, null);
			PbMessage.newBuilder().setQuery(query.setId(Integer.MAX_VALUE).setType(PbQuery.PbQueryType.GET)).build().writeDelimitedTo(frames.getOutputStream());
			PbMessage answer;
			do {
				answer = PbMessage.parseDelimitedFrom(frames.getInputStream());
			} while (answer.getQuery().getId() != Integer.MAX_VALUE);
			return answer.getQuery();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The shown TextView under the view that holds exactly that text, or null. */
	public static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The app may use the device's location, and the device's GPS is on. */
	public static void enableGps() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The device's location moves there, as a GPS fix 20 m accurate. */
	public static void moveDevice(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}
}
