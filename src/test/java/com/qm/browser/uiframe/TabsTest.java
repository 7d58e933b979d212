/*
 * Exercises the tab list that the bottom bar's pages button opens, reading each cell's
 * "number.title" text, its thumbnail and the bar's page_number count. The first test adds, picks,
 * fills to the limit and closes every tab; the second finishes a load in the first tab while a new
 * tab is in front, then checks that picking the first tab shows that same web view. The helpers
 * open the popup afresh and assert it is showing, since adding a tab closes it.
 */
package com.qm.browser.uiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The pages button opens the tab list (number, title and thumbnail of each tab); a tab is
 * added (a blank home tab), switched to and closed (closing the last leaves a blank tab); a
 * seventh tab is refused with maxTabCountTip; the bottom bar's tab count follows.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * Tab one loads this page with the title "A", so its cell reads "1.A".
	 */
	private static final String A = "http://127.0.0.1:18080/files/a.html";

	// taps the bottom bar's pages button: the tab list shown
	private static PopupWindow tabList(MainController main) {
		main.findViewById(R.id.pages_button).performClick();
		// The pause after the click comes before the latest popup is read.
		AppDriver.idle(500);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private static GridView grid(PopupWindow popup) {
		return (GridView) popup.getContentView().findViewById(R.id.tab_list_dialog_grid_view);
	}

	private static String text(View item) {
		return ((TextView) item.findViewById(R.id.tab_manager_item_text)).getText().toString();
	}

	/**
	 * The bar shows the tab count as text, compared as a string.
	 */
	private static String count(MainController main) {
		return ((TextView) main.findViewById(R.id.page_number)).getText().toString();
	}

	@Test
	public void addSwitchCloseAndTheSeventhTab() {
		MainController main = AppDriver.startMain(null);
		assertEquals("1", count(main));
		AppDriver.typeInTitleBar(main, A);
		AppDriver.finishLoad(AppDriver.webView(main), A, "A");

		PopupWindow popup = tabList(main);
		View first = grid(popup).getChildAt(0);
		assertEquals("1.A", text(first));
		// The thumbnail is the cell's background, a BitmapDrawable that must hold a bitmap.
		assertNotNull(((BitmapDrawable) first.findViewById(R.id.tab_manager_item_content).getBackground()).getBitmap());
		popup.getContentView().findViewById(R.id.tab_list_dialog_add_tab_button).performClick();
		AppDriver.idle(500);
		assertFalse(popup.isShowing());
		// The new tab is a blank home tab, so there is no web view to show.
		assertNull(AppDriver.webView(main));
		assertEquals("2", count(main));

		popup = tabList(main);
		GridView grid = grid(popup);
		assertEquals("2." + main.getString(R.string.indexPageName), text(grid.getChildAt(1)));
		// Clicking cell 0 with the adapter's id switches back to the tab showing A.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		AppDriver.idle(500);
		assertEquals(A, AppDriver.webView(main).getUrl());
		assertEquals("A", ((TextView) main.findViewById(R.id.top_title_bar_text_view)).getText().toString());

		// Five adds starting from two tabs: those for tabs 3 to 6 succeed, and the fifth, for a
		// seventh tab, is refused with the toast, so the count stays at 6.
		for (int n = 3; n <= 7; n++) {
			tabList(main).getContentView().findViewById(R.id.tab_list_dialog_add_tab_button).performClick();
			AppDriver.idle(500);
		}
		assertEquals(main.getString(R.string.maxTabCountTip), ShadowToast.getTextOfLatestToast());
		assertEquals("6", count(main));

		popup = tabList(main);
		// The last cell is closed each time, so the grid shrinks from 6 to 1 while "1.A" stays
		// first; closing the only tab leaves a blank one, so the count is max(n - 1, 1), giving 1
		// and not 0 when n is 1.
		for (int n = 6; n >= 1; n--) {
			assertEquals(n, grid(popup).getChildCount());
			assertEquals("1.A", text(grid(popup).getChildAt(0)));
			grid(popup).getChildAt(n - 1).findViewById(R.id.tab_manager_close).performClick();
			AppDriver.idle(500);
			assertEquals(String.valueOf(Math.max(n - 1, 1)), count(main));
		}
		// After the final close the popup has closed and the blank tab has no web view.
		assertFalse(popup.isShowing());
		assertNull(AppDriver.webView(main));
	}

	@Test
	public void aPageThatLoadsBehindANewTabShowsWhenItsTabIsPicked() {
		MainController main = AppDriver.startMain(null);
		// a home page tile loads its page in the tab, which stays hidden until the page has loaded
		View news = AppDriver.text(main.findViewById(R.id.navgridview), "新闻");
		((View) news.getParent()).findViewById(R.id.navgridicon).performClick();
		AppDriver.idle(500);
		// The tile's web view is taken from the window's view tree while its tab is still hidden.
		TabWebView first = AppDriver.tabWebView(main.getWindow().getDecorView());
		tabList(main).getContentView().findViewById(R.id.tab_list_dialog_add_tab_button).performClick();
		AppDriver.idle(500);
		// The load finishes after the new tab was added, so the first tab's page completes behind
		// it.
		AppDriver.finishLoad(first, "http://news.example.com/", "新闻");

		GridView grid = grid(tabList(main));
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		AppDriver.idle(500);
		// Same instance: picking the tab shows the web view that loaded, not a new one.
		assertSame(first, AppDriver.webView(main));
	}
}
