package com.qm.browser.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The bookmark lists' adapter: each row shows the named cursor columns in the given views. The
 * lists close and replace the cursor themselves on every reload, so it is not requeried here.
 */
public class BookmarkCursorAdapter extends SimpleCursorAdapter {

	public BookmarkCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		// Flag 0 means no automatic requery and no content observer, so the lists must swap in a
		// fresh cursor themselves.
		super(context, layout, c, from, to, 0);
	}
}
