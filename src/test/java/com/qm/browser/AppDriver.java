package com.qm.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.input.InputActivity;
import com.qm.browser.main.MainController;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.utils.DialogUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Drives the app under Robolectric the way Android and a user would, for the screens' tests:
 * starts MainController (past the entry screen, which only EntryActivity shows), runs the main
 * looper while the app's own threads get real time, follows the activities the app starts, and
 * plays a page load through the WebView's clients (Robolectric's WebView loads nothing; see
 * DeviceWebView).
 */
public final class AppDriver {

	/**
	 * Only static helpers; never instantiated.
	 */
	private AppDriver() {
	}

	/** Starts the stand-in server and MainController with the intent (or none), and lets it settle. */
	public static MainController startMain(Intent intent) {
		StandInServer.start();
		MainController main = Robolectric.buildActivity(MainController.class, intent).setup().get();
		// One simulated second lets the start's posted tasks and first fetches run.
		idle(1000);
		return main;
	}

	/** Starts the stand-in server and the app's configuration, for the tests of a service alone. */
	public static Application startServices() {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		ConfigManager.initialize(app);
		return app;
	}

	/** Drops the session id and the configuration that the services kept. */
	public static void releaseServices() {
		SessionIdCache.destroyInstance();
		ConfigManager.release();
	}

	/**
	 * Makes this build the newest the stand-in knows, so that the start's update check offers none
	 * (its install offer would otherwise come among the activities a test follows, at any time).
	 */
	public static void upToDate() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = Integer.MAX_VALUE;
	}

	/** The number of rows the cursor holds; closes it. */
	public static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Runs the main looper for the given simulated time, giving worker threads real time too. */
	public static void idle(long millis) {
		// Each step is 250 ms simulated and 50 ms real, so idle(1000) takes 4 steps. A time that
		// is not a multiple of 250 rounds up: idle(300) runs 500 ms.
		for (long t = 0; t < millis; t += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The activity the given one started last, checked to be of the type, created and resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test when the app started another activity or started none.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The next activity the app started, past the install offer of the update that every start
	 * fetches in the background and may start at any moment (DownloadApkDialog).
	 */
	public static Intent nextStarted(Activity from) {
		Intent intent;
		do {
			// Skips the install offer's intents only. It returns null when nothing is queued, and
			// returns an intent without a component as it is.
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(DownloadApkDialog.class.getName()));
		return intent;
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

	/** Opens the bottom bar's menu and taps the item at position of the page it shows (0 frequent, 1 settings). */
	public static void menu(Activity main, int page, int position) {
		main.findViewById(R.id.setting_button).performClick();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		content.findViewById(page == 0 ? R.id.setting_title_oftenuse : R.id.setting_title_setting).performClick();
		// Lets the pager settle on the tapped page before looking for its grid.
		idle(250);
		ViewGroup pager = (ViewGroup) content.findViewById(R.id.setting_content_viewPager);
		GridView grid = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on the screen is the child whose left edge equals the pager's scroll
			// offset.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				grid = (GridView) pager.getChildAt(i);
			}
		}
		// The position doubles as the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle(250);
	}

	/** The first shown text view (or button) under root with the text, or null. */
	public static TextView text(View root, String text) {
		// The whole text must match exactly.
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
		// Swipes along the vertical middle. Five moves 10 ms apart go evenly from fromX to toX, so
		// 300 to 0 passes 240, 180, 120, 60 and 0, and the up comes at 60 ms.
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
		// Unlike webView, this does not check isShown.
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
		// The order follows the engine's: start, full progress, title, finish. The title is stored
		// before onReceivedTitle, so getTitle() already returns it inside the callback.
		shadow.getWebViewClient().onPageStarted(view, url, null);
		shadow.getWebChromeClient().onProgressChanged(view, 100);
		shadow.setTitle(title);
		shadow.getWebChromeClient().onReceivedTitle(view, title);
		shadow.getWebViewClient().onPageFinished(view, url);
		idle(500);
	}

	/** Taps the item at position of a list or grid shown on the screen, as a finger would. */
	public static void tapItem(AdapterView<?> list, int position) {
		// Builds the item's view from the adapter rather than taking a child on screen, so the
		// position need not be visible. The id comes from the adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle(500);
	}

	/** Taps the title bar's star and the add-to popup's item with the text. */
	public static void addToItem(Activity main, int text) {
		main.findViewById(R.id.top_title_bar_bookmark_button).performClick();
		ListView list = (ListView) latestPopup().getContentView().findViewById(R.id.addto_listview);
		for (int i = 0; i < list.getCount(); i++) {
			TextView item = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.addto_item_text);
			// Compares with the resource's string; when no item matches, nothing is tapped.
			if (item.getText().toString().equals(main.getString(text))) {
				tapItem(list, i);
				return;
			}
		}
	}

	/** The popup window shown last. */
	public static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Long-presses the shown row at position of a list and picks the context menu's item with the text. */
	public static void contextItem(ListView list, int position, int text) {
		idle(250);
		// getChildAt counts from the first visible row, so the position must be on the screen.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(list.getContext().getString(text))) {
				// Clicks every item with the text, not only the first.
				items.performItemClick(null, i, i);
			}
		}
		idle(250);
	}

	/**
	 * Taps the title bar, types text into the InputActivity it opens and taps go; the screen's
	 * result goes back to main as Android hands it on.
	 */
	public static void typeInTitleBar(MainController main, String text) {
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		InputActivity input = follow(main, InputActivity.class);
		((EditText) input.findViewById(R.id.input_edittext)).setText(text);
		input.findViewById(R.id.input_imagebutton).performClick();
		// Hands the input screen's result to main as onActivityResult would get it.
		shadowOf(main).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		idle(500);
	}
}
