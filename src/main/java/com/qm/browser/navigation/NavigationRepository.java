/*
 * Reads and deletes rows of TBL_CUSTOM_NAVIGATION through one writable database, opened from the
 * CustomNavigationDatabase singleton when the single repository is built. loadAll turns every row
 * into a NavigationItem, oldest create_time first, then appends an add-button item of type 2, so
 * the list it returns is never empty. getAll is loadAll with a fresh list. getNonLocalSourceIds
 * joins the source ids of rows whose is_local is 0 into one comma separated string.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

public class NavigationRepository {
    private static NavigationRepository instance;
    private Context context;
    private CustomNavigationDatabase helper;
    private SQLiteDatabase database;

    private NavigationRepository(Context context) {
        this.context = context;
        this.helper = CustomNavigationDatabase.getInstance(context);
        // The database is opened here once and stays open for as long as the singleton lives.
        this.database = this.helper.getWritableDatabase();
    }

    public static NavigationRepository getInstance(Context context) {
        if (instance == null) {
            instance = new NavigationRepository(context);
        }
        return instance;
    }

    /**
     * Only rows matching all three of id, URL and title are removed, and every duplicate of that
     * triple goes. The deleted row count is not returned.
     */
    public void deleteNavigation(long sourceId, String sourceUrl, String sourceTitle) {
        String[] selectionArgs = new String[3];
        selectionArgs[0] = ("" + sourceId);
        selectionArgs[1] = sourceUrl;
        selectionArgs[2] = sourceTitle;
        this.database.delete("TBL_CUSTOM_NAVIGATION", "source_id = ?  and source_url =? and source_title =? ", selectionArgs);
    }

    // Returns the source ids of rows with is_local = 0, comma separated, or null on failure.
    public String getNonLocalSourceIds() {
        String[] columns = new String[2];
        columns[0] = "source_id";
        columns[1] = "is_local";
        StringBuffer buffer = new StringBuffer();
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "0";
        String result = null;
        Cursor cursor = null;

        try {
            List<String> ids = new ArrayList<>();

            cursor = this.database.query("TBL_CUSTOM_NAVIGATION", columns, "is_local = ? ", selectionArgs, null, null, null);
            // With no matching rows, the result is the empty string rather than null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ids.add("" + cursor.getLong(cursor.getColumnIndex("source_id")));
                } while (cursor.moveToNext());
            }

            // A comma follows every id except the last, so ids 3, 7 and 9 give "3,7,9".
            for (int i = 0; i < ids.size(); i++) {
                buffer.append(ids.get(i));
                if (i != ids.size() - 1) {
                    buffer.append(",");
                }
            }
            result = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public List<NavigationItem> getAll() {
        return loadAll(null);
    }

    /**
     * The given list is cleared, refilled in place and returned, so callers can reuse one list;
     * passing null makes a new list.
     */
    public List<NavigationItem> loadAll(List<NavigationItem> items) {
        List<NavigationItem> result;
        if (items == null) {
            result = new ArrayList<>();
        } else {
            result = items;
        }
        // Clearing first drops earlier contents, including an add button left from a previous
        // call, so only one add button is ever present.
        result.clear();
        Cursor cursor = null;
        try {
            String[] columns = new String[10];
            columns[0] = "source_id";
            columns[1] = "source_url";
            columns[2] = "source_title";
            columns[3] = "source_icon_url";
            columns[4] = "source_type";
            columns[5] = "type";
            columns[6] = "create_time";
            columns[7] = "is_local";
            columns[8] = "icon_local_path";
            columns[9] = "source_description";
            // Rows are sorted by create_time ascending, and the add button is appended afterwards,
            // so it always comes last.
            cursor = this.database.query("TBL_CUSTOM_NAVIGATION", columns, null, null, null, null, "create_time ASC ");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    NavigationItem item = new NavigationItem();

                    item.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    item.setIconLocalPath(cursor.getString(cursor.getColumnIndex("icon_local_path")));
                    item.setIsLocal(cursor.getInt(cursor.getColumnIndex("is_local")));
                    item.setSourceDescription(cursor.getString(cursor.getColumnIndex("source_description")));
                    item.setSourceIconUrl(cursor.getString(cursor.getColumnIndex("source_icon_url")));
                    item.setSourceId(cursor.getLong(cursor.getColumnIndex("source_id")));
                    item.setSourceTitle(cursor.getString(cursor.getColumnIndex("source_title")));
                    item.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                    item.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
                    item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part way through still returns the rows read so far, followed by the add
            // button.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Trailing entry that acts as the "add" button of the grid
        NavigationItem addButton = new NavigationItem();
        addButton.setCreateTime(System.currentTimeMillis());
        addButton.setSourceTitle(this.context.getString(R.string.custom_nav_add_button_text));
        addButton.setType(2);
        // The add button's URL is the custom_img_index config value, or null when that value is
        // unset.
        addButton.setSourceUrl(ConfigManager.getString("custom_img_index", null));
        addButton.setSourceIconUrl("file:///android_asset/images/favorite_grid_add_button.png");
        result.add(addButton);
        return result;
    }
}
