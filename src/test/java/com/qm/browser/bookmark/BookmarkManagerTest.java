/*
 * Tests BookmarkManager's static bookmark and history calls against the one content-provider table
 * they share. The listener's callbacks are recorded in told. The first test covers adding,
 * duplicate detection, newest-first listing, lookup by id, deletion and clearing. The second
 * covers visit counting across a redirect, erasing by age, and clearing history while bookmarks
 * stay.
 */
package com.qm.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import com.qm.browser.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bookmarks, and the history rules, in the table bookmarks and history share.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
	/**
	 * The listener's callbacks in the order they arrived, compared as a whole list.
	 */
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() {
		// The tests' own queries and updates go through this context's content resolver.
		DialogUtils.appContext = RuntimeEnvironment.getApplication();
		BookmarkManager.getInstance(DialogUtils.appContext).setListener(new BookmarkManager.BookmarkListener() {
			public void onBookmarkAdded() {
				told.add("added");
			}

			public void onBookmarkUnchanged() {
				told.add("unchanged");
			}

			public void onBookmarkExists() {
				told.add("exists");
			}
		});
	}

	/**
	 * Collects the url column of every row in the cursor's order, then closes the cursor.
	 */
	private static List<String> urls(Cursor c) {
		List<String> result = new ArrayList<String>();
		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndexOrThrow("url")));
		}
		c.close();
		return result;
	}

	/**
	 * Reads column 2 as the URL and column 0 as the row id, and gives -1 when no bookmark matches.
	 * The finally block closes the cursor on both paths.
	 */
	private static long idOf(String url) {
		Cursor c = BookmarkManager.getBookmarksCursor(2);
		try {
			while (c.moveToNext()) {
				if (url.equals(c.getString(2))) {
					return c.getLong(0);
				}
			}
			return -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void bookmarksAreAddedFoundListedDeletedAndCleared() throws Exception {
		BookmarkManager.addBookmark("A", "http://a.example/");
		// Puts B's add a few milliseconds after A's, so the newest-first order below has no tie.
		Thread.sleep(5);
		BookmarkManager.addBookmark("B", "http://b.example/");
		// Same URL as A: the listener reports exists, not added, and no third row appears.
		BookmarkManager.addBookmark("A again", "http://a.example/");
		assertEquals(List.of("added", "added", "exists"), told);
		// newest first, each once
		assertEquals(List.of("http://b.example/", "http://a.example/"), urls(BookmarkManager.getBookmarksCursor(2)));

		BookmarkItem a = BookmarkManager.getBookmarkById(idOf("http://a.example/"));
		assertEquals("A", a.getTitle());
		assertEquals("http://a.example/", a.getUrl());
		// An id that no row has gives null.
		assertNull(BookmarkManager.getBookmarkById(9999));

		BookmarkManager.deleteBookmark(idOf("http://a.example/"));
		assertEquals(List.of("http://b.example/"), urls(BookmarkManager.getBookmarksCursor(2)));
		// With these flags the bookmark list ends empty.
		BookmarkManager.clearRecords(false, true);
		assertEquals(List.of(), urls(BookmarkManager.getBookmarksCursor(2)));
	}

	@Test
	public void historyCountsVisitsErasesOldPagesAndClearsWithoutLosingBookmarks() {
		BookmarkManager.insertHistory("P", "http://p.example/", "http://p.example/");
		// a redirect's page is the row of the URL first asked for
		BookmarkManager.insertHistory("P", "http://p.example/home", "http://p.example/");
		BookmarkManager.insertHistory("Q", "http://q.example/", null);
		// Sorted by url, so the p.example row comes first. Two rows and visits of 2 show that the
		// redirected visit counted on the row of the URL first asked for.
		Cursor c = DialogUtils.appContext.getContentResolver().query(BookmarkManager.BOOKMARKS_URI,
				new String[] { "url", "visits" }, null, null, "url");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getInt(1));
		c.close();

		// Q was last visited 10 days ago; 7 days are kept
		ContentValues old = new ContentValues();
		// Ten days back: 10 × 86,400,000 ms = 864,000,000 ms.
		old.put("date", System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
		DialogUtils.appContext.getContentResolver().update(BookmarkManager.BOOKMARKS_URI, old, "url=?",
				new String[] { "http://q.example/" });
		// Keeps 7 days, so Q (10 days old) is erased and only P remains.
		BookmarkManager.eraseHistory("7");
		assertEquals(List.of("http://p.example/"), urls(BookmarkManager.getHistoryCursor()));

		// a bookmarked page of the history keeps its one row
		BookmarkManager.addBookmark("P", "http://p.example/");
		BookmarkManager.addBookmark("R", "http://r.example/");
		// Empties the history list while P (visited and bookmarked) and R stay as the 2 bookmarks.
		BookmarkManager.clearRecords(true, false);
		assertEquals(List.of(), urls(BookmarkManager.getHistoryCursor()));
		assertEquals(2, urls(BookmarkManager.getBookmarksCursor(2)).size());
	}
}
