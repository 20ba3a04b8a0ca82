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
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric plays Android, the host. It does the host's part only: before the app's
 * CustomApplication starts, TabletWithGateway brings up the home gateway stand-in and makes the
 * gateway package and service known; then AndroidHost launches the launcher activity and each
 * activity the app starts and runs the main looper; last it prints the texts of the visible views
 * and writes a screenshot (target/screenshot.png). Run with the README's start command; it is not part of the test suite.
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
		AndroidHost host = new AndroidHost();
		try {
			host.launchApp();
			host.runFor(TimeUnit.SECONDS.toMillis(RUN_SECONDS));
			for (Activity activity : host.activities()) {
				System.out.println("== " + activity.getClass().getSimpleName());
				printTexts(activity.getWindow().getDecorView());
			}
			screenshot(host.top().getWindow().getDecorView(), "target/screenshot.png");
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

	private static void screenshot(View root, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
