package com.qm.browser.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qm.browser.utils.DialogUtils;

/**
 * Bookmarks and history over BookmarksContentProvider. Both live in its one table: a row is a
 * bookmark while "bookmark" is 1 and part of the history while "visits" is above 0 ("date" is the
 * last visit, "crrated" when it was added).
 */
public class BookmarkManager {

	public interface BookmarkListener {
		void onBookmarkAdded();

		void onBookmarkUnchanged();

		void onBookmarkExists();
	}

	public static final Uri BOOKMARKS_URI = Uri
			.parse("content://com.qm.browser.bookmark.BookmarksContentProvider/bookmarks");
	private static final String[] BOOKMARK_COLUMNS = { "_id", "title", "url" };
	/**
	 * "facivon" and "crrated" are the table's column names as spelled, and must be kept as they
	 * are.
	 */
	private static final String[] HISTORY_COLUMNS = { "_id", "title", "url", "bookmark", "facivon", "date" };
	/**
	 * This is 86,400,000 ms. It is a long so that days * DAY_MILLIS cannot overflow int: 30 days
	 * is 2,592,000,000, which is above Integer.MAX_VALUE.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static BookmarkManager instance = null;

	private Context context;
	private BookmarkListener listener = null;

	private BookmarkManager(Context ctx) {
		context = ctx;
	}

	/**
	 * The first context given is kept; the static methods work in DialogUtils.appContext, the
	 * application's, when it is set.
	 */
	public static synchronized BookmarkManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new BookmarkManager(ctx);
		}
		return instance;
	}

	public void setListener(BookmarkListener lsnr) {
		listener = lsnr;
	}

	private static ContentResolver resolver() {
		Context ctx = DialogUtils.appContext;
		// Without appContext this uses the context kept by the first getInstance call.
		// getInstance(null) never replaces that context.
		return (ctx != null ? ctx : getInstance(null).context).getContentResolver();
	}

	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Selection arguments must be strings, so each long becomes its decimal text.
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * Bookmark rows (_id, title, url); sortMode 2 lists the newest first, any other value sorts
	 * by title.
	 */
	public static Cursor getBookmarksCursor(int sortMode) {
		return resolver().query(BOOKMARKS_URI, BOOKMARK_COLUMNS, "bookmark=1", null,
				sortMode == 2 ? "crrated DESC" : "title");
	}

	/** Visited pages (_id, title, url, bookmark, facivon, date), last visit first. */
	public static Cursor getHistoryCursor() {
		return resolver().query(BOOKMARKS_URI, HISTORY_COLUMNS, "visits>0", null, "date DESC");
	}

	/** The row with that _id, or null. */
	public static BookmarkItem getBookmarkById(long id) {
		Cursor c = resolver().query(BOOKMARKS_URI, BOOKMARK_COLUMNS, "_id=?", args(id), null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? new BookmarkItem(c.getString(1), c.getString(2)) : null;
		} finally {
			c.close();
		}
	}

	/** A bookmark that is also in the history only loses its flag. */
	public static void deleteBookmark(long id) {
		ContentResolver cr = resolver();
		// Only a row with no visits is deleted. A history row survives, and the next line clears
		// its flag.
		cr.delete(BOOKMARKS_URI, "_id=? AND (visits IS NULL OR visits=0)", args(id));
		setBookmarkFlag(id, false);
	}

	/** The history's star: sets or clears the bookmark flag of a row. */
	public static void setBookmarkFlag(long id, boolean bookmarked) {
		ContentValues values = new ContentValues();
		values.put("bookmark", bookmarked ? 1 : 0);
		if (bookmarked) {
			// Only setting the flag stamps the time, so sort mode 2 lists a newly starred row
			// first. Clearing the flag keeps the old time.
			values.put("crrated", System.currentTimeMillis());
		}
		resolver().update(BOOKMARKS_URI, values, "_id=?", args(id));
	}

	/** The bookmark editor's save of an existing row. */
	public static void updateBookmark(long id, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		resolver().update(BOOKMARKS_URI, values, "_id=?", args(id));
	}

	/**
	 * Bookmarks the page, flagging its history row when there is one, and tells the listener
	 * whether it was added or already there (unchanged when there is no URL).
	 */
	public static void addBookmark(String title, String url) {
		BookmarkListener lsnr = getInstance(DialogUtils.appContext).listener;
		if (url == null || url.length() == 0) {
			if (lsnr != null) {
				lsnr.onBookmarkUnchanged();
			}
			return;
		}
		ContentResolver cr = resolver();
		long rowId = -1;
		boolean exists = false;
		// Several rows may share the URL. The last one read becomes rowId, and the URL counts as
		// bookmarked if any of them is flagged.
		Cursor c = cr.query(BOOKMARKS_URI, new String[] { "_id", "bookmark" }, "url=?", args(url), null);
		if (c != null) {
			while (c.moveToNext()) {
				rowId = c.getLong(0);
				exists |= c.getInt(1) == 1;
			}
			c.close();
		}
		if (!exists) {
			if (rowId == -1) {
				ContentValues values = new ContentValues();
				values.put("title", title);
				values.put("url", url);
				// With visits 0 and date 0 the new row stays out of getHistoryCursor ("visits>0")
				// and out of eraseHistory's update.
				values.put("visits", 0);
				values.put("date", 0);
				values.put("crrated", System.currentTimeMillis());
				values.put("bookmark", 1);
				cr.insert(BOOKMARKS_URI, values);
			} else {
				// A history row is flagged rather than duplicated.
				setBookmarkFlag(rowId, true);
			}
		}
		if (lsnr != null) {
			if (exists) {
				lsnr.onBookmarkExists();
			} else {
				lsnr.onBookmarkAdded();
			}
		}
	}

	/**
	 * history: drops every page that is not bookmarked and the visits of the bookmarked ones;
	 * bookmarks: drops every bookmark that is not in the history and the flag of the others.
	 */
	public static void clearRecords(boolean history, boolean bookmarks) {
		ContentResolver cr = resolver();
		if (history) {
			// The update runs after the delete and has no selection, so it resets every row left.
			// With both flags set, every row then has zero visits, the bookmark delete removes
			// them all, and the table ends up empty.
			cr.delete(BOOKMARKS_URI, "bookmark IS NULL OR bookmark=0", null);
			ContentValues values = new ContentValues();
			values.put("visits", 0);
			values.put("date", 0);
			cr.update(BOOKMARKS_URI, values, null, null);
		}
		if (bookmarks) {
			cr.delete(BOOKMARKS_URI, "bookmark=1 AND (visits IS NULL OR visits=0)", null);
			ContentValues values = new ContentValues();
			values.put("bookmark", 0);
			cr.update(BOOKMARKS_URI, values, "bookmark=1", null);
		}
	}

	/**
	 * Counts a visit on the row of the URL (or of the URL the page was first asked for), or adds a
	 * row with one visit.
	 */
	public static void insertHistory(String title, String url, String originalUrl) {
		ContentResolver cr = resolver();
		long now = System.currentTimeMillis();
		// Without an original URL, the same URL fills both arguments.
		String original = originalUrl == null ? url : originalUrl;
		Cursor c = cr.query(BOOKMARKS_URI, new String[] { "_id", "visits" }, "url=? OR url=?",
				args(url, original), null);
		if (c != null) {
			try {
				// Only the first matching row is counted. Its title becomes the current one, but a
				// row found by the original URL keeps its stored URL.
				if (c.moveToFirst()) {
					ContentValues values = new ContentValues();
					values.put("title", title);
					values.put("visits", c.getInt(1) + 1);
					values.put("date", now);
					cr.update(BOOKMARKS_URI, values, "_id=?", args(c.getLong(0)));
					return;
				}
			} finally {
				c.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("visits", 1);
		values.put("date", now);
		values.put("crrated", now);
		values.put("bookmark", 0);
		cr.insert(BOOKMARKS_URI, values);
	}

	/**
	 * Keeps the history of the last "days" days: older pages go, and older bookmarks leave the
	 * history. A value that is not a number erases nothing.
	 */
	public static void eraseHistory(String days) {
		long limit;
		try {
			// A null or non-numeric value throws and is caught below. Example: "7" gives now -
			// 604,800,000. A negative count puts the limit in the future, so all history goes.
			limit = System.currentTimeMillis() - Integer.parseInt(days.trim()) * DAY_MILLIS;
		} catch (RuntimeException e) {
			return;
		}
		ContentResolver cr = resolver();
		cr.delete(BOOKMARKS_URI, "(bookmark IS NULL OR bookmark=0) AND date<?", args(limit));
		ContentValues values = new ContentValues();
		values.put("visits", 0);
		values.put("date", 0);
		// Bookmarks keep their row and only lose their visits.
		cr.update(BOOKMARKS_URI, values, "bookmark=1 AND visits>0 AND date<?", args(limit));
	}

	/** Stamps bookmarks that have no creation time with the given one. */
	public static void applyTimestamp(long millis) {
		ContentValues values = new ContentValues();
		values.put("crrated", millis);
		// Bookmarks that already have a time keep it.
		resolver().update(BOOKMARKS_URI, values, "bookmark=1 AND (crrated IS NULL OR crrated=0)", null);
	}
}
