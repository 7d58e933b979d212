package com.qm.browser.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.bookmark.BookmarksHistoryActivity;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The history tab shows the visited pages grouped by day, newest first; a tap loads one;
 * the star bookmarks and un-bookmarks a page; "clear history" empties the list and keeps the
 * bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int bookmarkCount() {
		// This counts the rows of the bookmarks cursor that the star writes to.
		return AppDriver.count(BookmarkManager.getBookmarksCursor(2));
	}

	@Test
	public void groupsTapStarAndClear() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		TabWebView page = AppDriver.webView(main);
		AppDriver.finishLoad(page, "http://a.example/", "Page A");
		page.loadUrl("http://b.example/");
		AppDriver.finishLoad(page, "http://b.example/", "Page B");
		// A was seen yesterday
		ContentValues yesterday = new ContentValues();
		// Moving the date back 86400000 ms (24 h) puts A into yesterday's group.
		yesterday.put("date", System.currentTimeMillis() - 24L * 60 * 60 * 1000);
		// Only A's date changes, so B stays in today's group.
		main.getContentResolver().update(BookmarkManager.BOOKMARKS_URI, yesterday, "url=?", new String[] { "http://a.example/" });

		AppDriver.menu(main, 0, 0);
		BookmarksHistoryActivity host = AppDriver.follow(main, BookmarksHistoryActivity.class);
		Intent tab = new Intent().setClass(host, HistoryListActivity.class);
		HistoryListActivity screen = Robolectric.buildActivity(HistoryListActivity.class, tab).setup().get();
		ExpandableListView list = screen.getExpandableListView();
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// There are two groups, today and yesterday, with the newest first.
		assertEquals(2, groups.getGroupCount());
		assertEquals(main.getString(R.string.HistoryListActivity_Today), groups.getGroup(0));
		assertEquals(main.getString(R.string.HistoryListActivity_Yesterday), groups.getGroup(1));
		assertEquals("Page B", text(groups.getChildView(0, 0, true, null, list), R.id.HistoryRow_Title));
		assertEquals("http://a.example/", text(groups.getChildView(1, 0, true, null, list), R.id.HistoryRow_Url));

		// the star of A bookmarks it, a second tap takes the bookmark away, a third puts it back
		for (int i = 0; i < 3; i++) {
			groups.getChildView(1, 0, true, null, list).findViewById(R.id.HistoryRow_BookmarkStar).performClick();
			// Each tap toggles the bookmark: the count goes 1, then 0, then 1.
			assertEquals((i + 1) % 2, bookmarkCount());
		}

		// a tap on yesterday's group opens it, a tap on A loads it in the current tab
		AppDriver.tapItem(list, 2);
		AppDriver.tapItem(list, 3);
		assertTrue(screen.isFinishing());
		// The screen's result is handed to MainController by hand, as Android would do on finish.
		shadowOf(main).receiveResult(host.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("http://a.example/", shadowOf(page).getLastLoadedUrl());

		// clearing empties the list; the bookmark stays
		screen = Robolectric.buildActivity(HistoryListActivity.class, tab).setup().get();
		screen.findViewById(R.id.history_clear).performClick();
		// Clearing takes time to show, so the idle lets the list refresh before the checks.
		AppDriver.idle(500);
		assertEquals(0, screen.getExpandableListAdapter().getGroupCount());
		assertTrue(screen.findViewById(android.R.id.empty).isShown());
		// Clearing history leaves the bookmark from the third star tap in place.
		assertEquals(1, bookmarkCount());
	}
}
