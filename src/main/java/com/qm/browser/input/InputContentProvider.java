/*
 * Exposes one SQLite table, input in input.db, through a content provider under the authority
 * com.qm.browser.input.InputContentProvider. The database is opened for writing in onCreate and
 * kept in mDb for all later calls. A newly created database is seeded with preset title/url pairs.
 * Inserts and deletes are checked against the URI matcher and notify observers, and query marks
 * each cursor with the requested URI.
 */
package com.qm.browser.input;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.qm.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputContentProvider extends ContentProvider {

    private static final int INPUT = 1;
    private SQLiteDatabase mDb;
    private DatabaseHelper databaseHelper;
    private UriMatcher mUriMatcher;
    private Context mContext;

    /**
     * Opens input.db at schema version 1; its onCreate builds the table and seeds it only when the
     * database is first created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        public DatabaseHelper(Context ctx) {
            super(ctx, "input.db", null, 1);
            context = ctx;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sBuffer = new StringBuffer();
            sBuffer
                    .append("create table if not exists input(_id integer primary key autoincrement,");
            // Every column but _id is not null, so an insert must supply tittle, url, time and
            // data or SQLite rejects the row.
            sBuffer.append(" tittle text not null, url text not null, time integer not null, data integer not null);");
            db.execSQL(sBuffer.toString());

            // 预置网址数组按 标题、网址 成对排列
            String[] urls = context.getResources().getStringArray(
                    R.array.Original_Url);
            // The loop advances two entries per pass (the loop's i++ plus the one at the end),
            // reading urls[i] as title and urls[i + 1] as url. i < length - 1 keeps i + 1 in
            // range, so a 4-entry array gives two rows and an odd trailing entry is skipped.
            for (int i = 0; i < urls.length - 1; i++) {
                ContentValues initialValues = new ContentValues();
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss:SSS");
                // Each seeded row stores the current time as a formatted string in time and 0 in
                // data.
                String time = format.format(new Date());
                initialValues.put("time", time);
                initialValues.put("tittle", urls[i]);
                initialValues.put("url", urls[i + 1]);
                initialValues.put("data", 0);
                db.insert("input", null, initialValues);
                i++;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (mUriMatcher.match(uri)) {
        case INPUT:
            // The selection is passed straight to SQLite, and observers are notified only when
            // rows were actually removed.
            count = mDb.delete("input", selection, selectionArgs);
            if (count > 0)
                mContext.getContentResolver().notifyChange(uri, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        long rowId;
        switch (mUriMatcher.match(uri)) {
        case INPUT:
            rowId = mDb.insert("input", null, initialValues);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id raises SQLException;
        // on success the change is notified on the fixed table URI with the new id appended.
        if (rowId > 0) {
            Uri mUri = ContentUris.withAppendedId(Uri
                    .parse("content://com.qm.browser.input.InputContentProvider/input"),
                    rowId);
            mContext.getContentResolver().notifyChange(mUri, null);
            return mUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        databaseHelper = new DatabaseHelper(mContext);
        // getWritableDatabase creates the database, running DatabaseHelper.onCreate, the first
        // time the provider starts.
        mDb = databaseHelper.getWritableDatabase();

        // Only the path "input" is registered, mapped to INPUT; any other URI makes delete, insert
        // and query throw IllegalArgumentException.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI("com.qm.browser.input.InputContentProvider",
                "input", INPUT);

        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (mUriMatcher.match(uri)) {
        case INPUT:
            qb.setTables("input");
            break;
        case 2:
            qb.setTables("input");
            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
                null, sortOrder);
        // The cursor is tied to the requested URI, so change notifications for that URI reach the
        // cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        return 0;
    }

}
