/*
 * Holds one history row as HistoryAdapter reads it: row id, title, url and bookmark flag, exposed
 * through getters only.
 */
package com.qm.browser.history;

import android.graphics.BitmapFactory;

/**
 *  历史记录Item
 */
public class HistoryItem {

    private String title;

    private String url;

    /**
     * The cursor's _id, which HistoryAdapter places on the row's star checkbox as its tag.
     */
    private long rowId;

    private boolean bookmarked;

    public HistoryItem(long id, String title, String url,
                       boolean bookmarked, byte[] icon) {

        this.rowId = id;
        this.title = title;
        this.url = url;
        this.bookmarked = bookmarked;


        if (icon != null) {

            BitmapFactory.decodeByteArray(
                    icon, 0, icon.length);

        }
    }

    public long getRowId() {
        return rowId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

}
