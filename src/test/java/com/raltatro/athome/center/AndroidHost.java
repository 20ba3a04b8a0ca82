package com.raltatro.athome.center;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part, played on Robolectric: launches the launcher activity and each activity the app
 * starts, hands a finished activity's result to the one below it, and runs the main looper (one
 * second of its clock a step).
 */
class AndroidHost {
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

	void launchApp() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
	}

	/** Runs until the condition holds or the steps run out; returns the condition. */
	boolean runUntil(BooleanSupplier condition, int maxSteps) throws Exception {
		for (int i = 0; i < maxSteps && !mStack.isEmpty(); i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return condition.getAsBoolean();
	}

	Activity top() {
		return mStack.isEmpty() ? null : mStack.peek().controller.get();
	}

	/** The activities running, the top one first. */
	List<Activity> activities() {
		List<Activity> list = new java.util.ArrayList<>();
		for (Running running : mStack) {
			list.add(running.controller.get());
		}
		return list;
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Running top = mStack.peek();
		ShadowActivity.IntentForResult next = shadowOf(top.controller.get()).getNextStartedActivityForResult();
		if (next != null) {
			top.controller.pause().stop();
			launch(next.intent, next.requestCode);
		}
		finishActivities();
		Thread.sleep(50);
	}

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

	/** Whether a shown TextView under the view holds exactly that text. */
	static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (hasText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
