package com.qm.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qm.browser.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start of the app (not a test): `mvn -q test-compile exec:exec` runs it through JUnitCore.
 * Robolectric is the host here, and this class does only the host's part: it starts the
 * stand-in server, launches the launcher activity of the manifest with the launcher intent, runs
 * the main looper as Android would, and starts each activity the app itself starts. Each screen
 * (and each dialog showing on it) is saved as target/start-N-Name.png and its texts are printed.
 * It taps nothing, so a screen waiting for the user (the privacy dialog of a first launch) is
 * where it ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	/** Simulated time the main looper runs in all. */
	private static final long RUN_MILLIS = 30000;

	/** Simulated time per step; the app's own threads get real time between steps. */
	private static final long STEP_MILLIS = 250;

	private final List<Activity> activities = new ArrayList<Activity>();
	private final Set<Dialog> savedDialogs = new HashSet<Dialog>();
	private int screens = 0;

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest's launcher activity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launching " + launcher.getComponent().getClassName());
		Activity current = launch(launcher);

		// 30000 / 250 gives 120 steps. With 20 ms of real sleep each, the app's threads get about
		// 2.4 s.
		for (long t = 0; t < RUN_MILLIS; t += STEP_MILLIS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
			Thread.sleep(20);
			// At most one started intent is taken per step; others stay queued for later steps.
			Intent next = nextStartedActivity(app);
			if (next == null) {
				continue;
			}
			Activity started = launchOwn(app, next);
			if (started != null) {
				// The screen being left is saved before it is replaced, so every screen is
				// captured once.
				save(current);
				current = started;
			}
		}
		save(current);
	}

	/** The next intent the app started, from any of its activities or from the application. */
	private Intent nextStartedActivity(Application app) {
		// Activities are checked in launch order, and the first with a pending intent wins.
		for (Activity a : activities) {
			Intent intent = shadowOf(a).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		// Covers activities started from the application context.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the intent's activity when it is one of this app's; another app's is only named. */
	private Activity launchOwn(Application app, Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// An intent that resolves to nothing or to another package is only printed.
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
			System.out.println("the app starts another app's activity: " + intent);
			return null;
		}
		// An implicit intent has no component, and launch needs one to load the class.
		intent.setClassName(app, info.activityInfo.name);
		System.out.println("the app starts " + info.activityInfo.name);
		return launch(intent);
	}

	private Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		activities.add(activity);
		return activity;
	}

	/** Saves the activity's window and each dialog showing (once), and prints their texts. */
	private void save(Activity activity) throws Exception {
		screens++;
		String name = "start-" + screens + "-" + activity.getClass().getSimpleName();
		System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
		save(activity.getWindow().getDecorView(), name);
		int n = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// add returns false for a dialog saved before, so a dialog still showing on a later
			// screen is not saved again.
			if (dialog.isShowing() && savedDialogs.add(dialog)) {
				n++;
				System.out.println("== " + name + "-dialog" + n);
				save(dialog.getWindow().getDecorView(), name + "-dialog" + n);
			}
		}
	}

	private void save(View root, String name) throws Exception {
		// A window never laid out (such as a dialog's) is measured to at most the display size.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			int width = root.getResources().getDisplayMetrics().widthPixels;
			int height = root.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		// Bitmap.createBitmap rejects a width or height of 0, so each is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getPath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
