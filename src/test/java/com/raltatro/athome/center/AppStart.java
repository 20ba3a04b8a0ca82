package com.raltatro.athome.center;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowActivity;

import com.raltatro.athome.gateway.GatewayStandIn;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric plays Android, the host. It does the host's part only: before the app's
 * CustomApplication starts, TabletWithGateway brings up the home gateway stand-in and makes the
 * gateway package and service known; then it launches the launcher activity and each activity the
 * app starts, runs the main looper, prints the texts of the visible views and writes a screenshot
 * (target/screenshot.png). Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TabletWithGateway.class)
public class AppStart {
	private static final long RUN_SECONDS = Long.getLong("run.seconds", 10);

	public static void main(String[] args) {
		JUnitCore.main(AppStart.class.getName());
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(RUN_SECONDS);
			while (System.currentTimeMillis() < end && !mStack.isEmpty()) {
				shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
				Running top = mStack.peek();
				ShadowActivity.IntentForResult next = shadowOf(top.controller.get()).getNextStartedActivityForResult();
				if (next != null) {
					top.controller.pause().stop();
					launch(next.intent, next.requestCode);
				}
				finishActivities();
				Thread.sleep(100);
			}
			Activity top = mStack.peek().controller.get();
			System.out.println("== " + top.getClass().getSimpleName());
			View root = top.getWindow().getDecorView();
			printTexts(root);
			screenshot(root, "target/screenshot.png");
		} finally {
			GatewayStandIn.stop();
		}
	}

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

	private final Deque<Running> mStack = new ArrayDeque<>();

	private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("-> " + cls.getSimpleName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		mStack.push(new Running(controller, intent, requestCode));
		controller.setup();
	}

	/** Destroys the activities that finished; the one below a finished top gets its result and comes back. */
	private void finishActivities() {
		boolean topFinished = false;
		for (Iterator<Running> it = mStack.iterator(); it.hasNext();) {
			Running running = it.next();
			if (running.controller.get().isFinishing()) {
				boolean wasTop = running == mStack.peek();
				it.remove();
				running.controller.pause().stop().destroy();
				if (wasTop && !mStack.isEmpty()) {
					Running below = mStack.peek();
					if (running.requestCode >= 0) {
						ShadowActivity finished = shadowOf(running.controller.get());
						shadowOf(below.controller.get()).receiveResult(running.intent, finished.getResultCode(), finished.getResultIntent());
					}
					topFinished = true;
				}
			}
		}
		if (topFinished && !mStack.isEmpty() && !mStack.peek().controller.get().isFinishing()) {
			mStack.peek().controller.restart().resume();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void screenshot(View root, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
