package com.qm.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.qm.browser.main.MainController;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.tab.TabWebView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/**
 * Drives the app under Robolectric the way Android and a user would, for the screens' tests:
 * starts MainController (past the entry screen, which only EntryActivity shows), runs the main
 * looper while the app's own threads get real time, follows the activities the app starts, and
 * plays a page load through the WebView's clients (Robolectric's WebView loads nothing; see
 * DeviceWebView).
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the stand-in server and MainController with the intent (or none), and lets it settle. */
	public static MainController startMain(Intent intent) {
		StandInServer.start();
		MainController main = Robolectric.buildActivity(MainController.class, intent).setup().get();
		idle(1000);
		return main;
	}

	/** Runs the main looper for the given simulated time, giving worker threads real time too. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The activity the given one started last, checked to be of the type, created and resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The first shown view of the type under root (depth first), or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root) && root.isShown()) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The current tab's WebView as it shows on the screen, or null on the home page. */
	public static TabWebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), TabWebView.class);
	}

	/** The first shown text view (or button) under root with the text, or null. */
	public static TextView text(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = text(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger's horizontal swipe across the view, from fromX to toX. */
	public static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
		idle(500);
	}

	/**
	 * The current tab's WebView, also while it is hidden: a page opened from the home page loads
	 * behind it and shows once loaded (only the current tab is in the view tree).
	 */
	public static TabWebView tabWebView(View root) {
		if (root instanceof TabWebView) {
			return (TabWebView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TabWebView found = tabWebView(((ViewGroup) root).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Plays a finished page load of url with title through the WebView's clients, as the engine would. */
	public static void finishLoad(WebView view, String url, String title) {
		DeviceWebView shadow = Shadow.extract(view);
		shadow.getWebViewClient().onPageStarted(view, url, null);
		shadow.getWebChromeClient().onProgressChanged(view, 100);
		shadow.setTitle(title);
		shadow.getWebChromeClient().onReceivedTitle(view, title);
		shadow.getWebViewClient().onPageFinished(view, url);
		idle(500);
	}
}
