package com.raltatro.athome.center;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.raltatro.athome.gateway.GatewayStandIn;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric plays Android, the host. It does the host's part only: before the app's
 * CustomApplication starts, TabletWithGateway brings up the home gateway stand-in and makes the
 * gateway package and service known; then AndroidHost launches the launcher activity and each
 * activity the app starts and runs the main looper; last it prints the texts of the visible views
 * and writes a screenshot (target/screenshot.png) of a home tablet's screen, landscape 1280x800dp. Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TabletWithGateway.class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AppStart {
	private static final long RUN_SECONDS = Long.getLong("run.seconds", 10);

	public static void main(String[] args) {
		JUnitCore.main(AppStart.class.getName());
	}

	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		try {
			host.launchApp();
			host.runFor(TimeUnit.SECONDS.toMillis(RUN_SECONDS));
			for (Activity activity : host.activities()) {
				System.out.println("== " + activity.getClass().getSimpleName());
				printTexts(activity.getWindow().getDecorView());
			}
			screenshot(host.activities(), "target/screenshot.png");
		} finally {
			GatewayStandIn.stop();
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

	/** Draws the activities' windows from the bottom one up, as a translucent top one (the help overlay) shows over the others. */
	private static void screenshot(List<Activity> activities, String file) throws Exception {
		View top = activities.get(0).getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).getWindow().getDecorView().draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
