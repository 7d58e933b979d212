package com.qm.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadDialog;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * A new tab shows the navigation pager (grid page with labelled tiles and their icons,
 * list page, web page on the home URL with its macros filled) whose page dots follow a swipe;
 * a tile loads its URL in the tab, a "#card" tile opens its sub-grid until a touch closes it, a
 * download tile starts a download, and a list-page mopoext: link opens its target.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	// the colour in the middle of an image file, or of the icon a tile shows
	private static int colour(Bitmap bitmap) {
		// One pixel at the centre stands for the whole image, so an icon drawn at another size
		// still matches if its centre colour is the same.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int colour(View tile) {
		// The cast expects the icon view to hold a BitmapDrawable; any other drawable throws
		// ClassCastException here.
		ImageView icon = (ImageView) tile.findViewById(R.id.navgridicon);
		return colour(((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	private static View tile(View grid, String label) {
		// The label's parent is taken as the tile, so the label must sit directly inside the
		// tile's layout.
		return (View) AppDriver.text(grid, label).getParent();
	}

	private static void tap(View tile) {
		tile.findViewById(R.id.navgridicon).performClick();
		// The click goes to the icon, not the tile view; the idle lets the work the click posts
		// run before the caller checks.
		AppDriver.idle(1000);
	}

	private static void assertDot(View hint, int page) {
		int[] dots = { R.id.page0_hint, R.id.page1_hint, R.id.page2_hint };
		for (int i = 0; i < dots.length; i++) {
			ImageView dot = (ImageView) hint.findViewById(dots[i]);
			// Every dot is checked, so exactly one may be selected; a page outside 0..2 leaves all
			// three expected unselected.
			assertEquals(i == page ? R.drawable.switchview_page_selected : R.drawable.switchview_page_unselected,
					shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
	}

	// the display's frames: the sub-grid opens and closes as it is drawn
	private static void frames(View root) {
		// One screen-sized bitmap is reused for every frame.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Eight draws 250 ms apart give the open or close animation about 2 s to finish.
		for (int i = 0; i < 8; i++) {
			root.draw(new Canvas(screen));
			AppDriver.idle(250);
		}
	}

	@Test
	public void homePageShowsItsPagesAndOpensWhatIsTapped() throws Exception {
		// a device with free storage
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		MainController main = AppDriver.startMain(null);
		View root = main.getWindow().getDecorView();

		// the grid page (once the start's page update is in: it re-renders the grid)
		NavGridView grid = (NavGridView) main.findViewById(R.id.navgridview);
		// Waits up to 40 × 250 ms = 10 s for 9 tiles; on timeout the loop just ends and the checks
		// below report it.
		for (int i = 0; i < 40 && grid.getChildCount() != 9; i++) {
			AppDriver.idle(250);
		}
		// an asset-mapped icon shows at once
		assertEquals(colour(BitmapFactory.decodeFile("src/main/assets/images/nav_news.png")), colour(tile(grid, "新闻")));
		NavViewPager pager = (NavViewPager) main.findViewById(R.id.navviewpager);
		// Three pages: grid, list and web.
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(shadowOf(AppDriver.find(root, NavListPage.class)).getLastLoadedUrl());
		String home = ConfigManager.getHomeUrlPref(null);
		String loaded = shadowOf(AppDriver.find(root, NavWebPage.class)).getLastLoadedUrl();
		// The home URL's two macros are filled with 1001 and 1.0 before it is loaded.
		assertEquals(home.replace("{MOPO_BID}", "1001").replace("{MOPO_BVER}", "1.0"), loaded);
		assertFalse(loaded.contains("{"));

		// "#more" opens its sub-grid, whose icons come from the stand-in; its download tile starts
		// a download, and a touch closes it
		tap(tile(grid, "更多"));
		frames(root);
		ChildGridPage child = AppDriver.find(root, ChildGridPage.class);
		View sub = child.findViewById(R.id.childgridview);
		assertEquals(colour(BitmapFactory.decodeFile("stubs/data/files/navigation/app.png")), colour(tile(sub, "应用")));
		tap(tile(sub, "应用"));
		Intent dialog;
		// Skips activities started earlier in the run; if no DownloadDialog was started, the next
		// intent is null and the loop throws NullPointerException.
		do {
			dialog = shadowOf(main).getNextStartedActivity();
		} while (!dialog.getComponent().getClassName().equals(DownloadDialog.class.getName()));
		assertEquals("http://127.0.0.1:18080/files/download/sample.apk?type=browser_griditem_download",
				dialog.getStringExtra("url"));
		// a touch beside the sub-grid, which no view of it takes
		long t = SystemClock.uptimeMillis();
		// Delivered straight to onTouchEvent at (10, 10), so no child view gets the chance to take
		// it.
		child.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		child.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		frames(root);
		assertNull(AppDriver.find(root, ChildGridPage.class));
		assertTrue(grid.isShown());

		// the dots follow a swipe; the list page's links open their targets
		View hint = main.findViewById(R.id.navpagehint);
		assertDot(hint, 0);
		// A swipe from 90% to 10% of the width moves one page forward.
		AppDriver.swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
		assertDot(hint, 1);
		NavListPage list = AppDriver.find(root, NavListPage.class);
		shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "mopoext:list::http://finance.example.com/");
		AppDriver.idle(500);
		assertEquals("http://finance.example.com/", shadowOf(AppDriver.tabWebView(root)).getLastLoadedUrl());
		AppDriver.swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
		assertDot(hint, 2);
		// the web page's link with an encoded macro is loaded once, with the macro filled in
		NavWebPage web = AppDriver.find(root, NavWebPage.class);
		// An anchor hit makes the load count as a link the user tapped.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
		// True means the client took the URL over and loaded the filled-in one itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example.com/?c={MOPO_CID_E}"));
		assertFalse(shadowOf(web).getLastLoadedUrl().contains("{"));
		// Two swipes back, from page 2 to page 0.
		AppDriver.swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
		AppDriver.swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
		assertDot(hint, 0);

		// a tile loads its URL in the tab, which shows once the page has loaded
		tap(tile(grid, "新闻"));
		TabWebView tab = AppDriver.tabWebView(root);
		assertEquals("http://news.example.com/", shadowOf(tab).getLastLoadedUrl());
		// The tab shows only after its load finishes, so this must come before the check below.
		AppDriver.finishLoad(tab, "http://news.example.com/", "新闻");
		assertTrue(tab.isShown());
	}
}
