package com.qm.browser.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.FileHandler;
import com.qm.browser.tab.TabWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives the download jobs as a user runs them: a page in a tab whose download request reaches
 * the app's DownloadListener (as the WebView engine hands it on), the DownloadDialog's OK, the
 * menu's downloads list, and waits while the real engine fetches the stand-in's files
 * (stubs/data/files/download, sent at a phone's pace).
 */
final class DownloadDriver {
	static final String PAGE = FileHandler.url("download/");

	private DownloadDriver() {
	}

	/** The stand-in's file download/name as the app requests it. */
	static String url(String name) {
		return FileHandler.url("download/" + name);
	}

	static File source(String name) {
		return new File("stubs/data/files/download/" + name);
	}

	/** MainController with the download page loaded in a tab, on a phone whose card has room. */
	static MainController openPage() {
		return openPage(PAGE);
	}

	/** MainController with the page loaded in a tab, on a phone whose card has room. */
	static MainController openPage(String page) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card holds 100,000 blocks, with 50,000 free and available, so a download has room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		AppDriver.finishLoad(AppDriver.webView(main), page, "下载");
		return main;
	}

	/** The page's request to download the file, through the DownloadListener the tab set. */
	static void request(Activity main, String name, String contentDisposition, String mimetype) {
		TabWebView web = AppDriver.webView(main);
		shadowOf(web).getDownloadListener().onDownloadStart(url(name), web.getSettings().getUserAgentString(),
				contentDisposition, mimetype, source(name).length());
		AppDriver.idle(250);
	}

	/** Taps OK in the DownloadDialog the app opened, with the name it proposed. */
	static DownloadTask confirm(String name) {
		DownloadDialog dialog = follow(DownloadDialog.class);
		TextView proposed = (TextView) dialog.findViewById(R.id.dl_diglog_setfilename);
		// The name must match exactly; a differing proposal fails the test here rather than at the
		// file check.
		if (!name.equals(proposed.getText().toString())) {
			fail("the dialog proposed " + proposed.getText());
		}
		dialog.findViewById(R.id.dl_diglog_ok).performClick();
		AppDriver.idle(250);
		// The task is found by the requested URL; it is null if OK started none.
		return DownloadManager.getInstance().findTaskByUrl(url(name));
	}

	/** Requests the file as an attachment, confirms the dialog, and waits for its first bytes. */
	static DownloadTask downloading(Activity main, String name, String mimetype) {
		request(main, name, "attachment; filename=\"" + name + "\"", mimetype);
		DownloadTask task = confirm(name);
		waitFor("the first bytes of " + name, () -> task.getDownloadedLength() > 0);
		return task;
	}

	/** The next intent the app started that matches, waited for, passing others (such as an update's offer). */
	static Intent started(Predicate<Intent> wanted) {
		// A one-element array, because the lambda can only capture an effectively final local.
		Intent[] found = new Intent[1];
		waitFor("the app to start the activity", () -> {
			// Drains the started activities. Those that don't match are consumed and lost to later
			// calls.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (wanted.test(i)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The next activity of the type that the app started, created and resumed. */
	static <T extends Activity> T follow(Class<T> type) {
		// Implicit intents have no component, so they are checked for null first.
		Intent intent = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the cell of the menu (the bottom bar's setting button) that shows the label. */
	static void tapMenu(MainController main, int label) {
		main.findViewById(R.id.setting_button).performClick();
		AppDriver.idle(250);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		GridView frequent = AppDriver.find(menu, GridView.class);
		for (int i = 0; i < frequent.getCount(); i++) {
			// The grid's items are maps whose "itemText" holds the cell's label.
			if (main.getString(label).equals(((Map<?, ?>) frequent.getItemAtPosition(i)).get("itemText"))) {
				// Uses getChildAt(i), so the cell is expected to be laid out at index i.
				frequent.performItemClick(frequent.getChildAt(i), i, i);
				AppDriver.idle(250);
				return;
			}
		}
		fail("the menu has no " + main.getString(label));
	}

	/** The downloads list, opened from the menu. */
	static DownloadsListActivity openList(MainController main) {
		tapMenu(main, R.string.setting_content_grid_setting_download);
		DownloadsListActivity list = follow(DownloadsListActivity.class);
		AppDriver.idle(250);
		return list;
	}

	/** Taps the header of the list's group (0 running, 1 finished). */
	static void tapGroup(ExpandableListView groups, int group) {
		// The flat position counts from the top of the list, while child views count from the
		// first visible row.
		int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		groups.performItemClick(groups.getChildAt(flat - groups.getFirstVisiblePosition()), flat, group);
		AppDriver.idle(250);
	}

	/** The shown row of the list that shows the text. */
	static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// fail throws; the return only satisfies the compiler.
		fail("no row shows " + text);
		return null;
	}

	/** Opens the view's context menu, as a long press does, and picks the item. */
	static void pick(View view, String item) {
		view.showContextMenu();
		AppDriver.idle(250);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The context menu dialog lists MenuItems, matched here by title.
			if (item.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				AppDriver.idle(250);
				return;
			}
		}
		fail("the menu has no " + item);
	}

	/** Waits until the transfer thread of the file has ended (a stopped one ends after its piece). */
	static void awaitStop(String name) throws InterruptedException {
		// Joins every thread named "Download <name>" for up to 30 s each. It returns at once when
		// none is running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Download " + name)) {
				t.join(30000);
			}
		}
	}

	/** The texts of the shown TextViews under root, in screen order. */
	static List<String> texts(View root) {
		List<String> found = new ArrayList<String>();
		// Only shown TextViews count, so hidden labels don't shift the indexes callers read.
		if (root instanceof TextView && root.isShown()) {
			found.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return found;
	}

	/** Sets the phone's Wi-Fi and mobile data as connected or not, and sends the change as Android does. */
	static void network(boolean wifi, boolean mobile) {
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// no active network forgets every network, so it goes first
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		// The broadcast lets the app's receivers react as they would to a real change.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.idle(250);
	}

	/** Runs the main looper while the download threads work, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// A 60 s deadline. The looper is idled before each check, so callbacks that download
		// threads post to the main thread run.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The loop then carries on until the condition holds
				// or the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
	}
}
