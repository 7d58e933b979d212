/*
 * Keeps an SQLite index of cached web responses in the table "cache", one row per URL, each
 * holding a file path and the stored HTTP header fields. getInstance creates a singleton whose
 * constructor opens the database on a new thread. Methods that call waitUntilReady block until
 * that open ends and return early if it failed. A schema version other than 4 makes the open drop
 * and recreate the table and delete all cache files. The database, column indexes and InsertHelper
 * are static and shared, and beginTransaction and commitTransaction nest through a counter.
 */
package com.qm.browser.main;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class WebCacheStore {
    private static WebCacheStore instance;
    /**
     * Set under this object's lock once the open attempt ends, whether it succeeded or not;
     * waitUntilReady waits on it.
     */
    private boolean initialized = false;
    private static SQLiteDatabase database;
    private static int urlColumn;
    private static int filepathColumn;
    private static int lastModifyColumn;
    private static int etagColumn;
    private static int expiresColumn;
    private static int expiresStringColumn;
    private static int mimeTypeColumn;
    private static int encodingColumn;
    private static int httpStatusColumn;
    private static int locationColumn;
    private static int contentLengthColumn;
    private static int contentDispositionColumn;
    private static int crossDomainColumn;
    private static DatabaseUtils.InsertHelper insertHelper;
    /**
     * Nesting depth of beginTransaction calls. Only the step from 0 to 1 opens a real transaction,
     * and only the step back to 0 commits it.
     */
    private static int transactionDepth;

    private WebCacheStore(final Context context) {
        // The open runs on its own thread, so getInstance returns at once and callers block later
        // in waitUntilReady.
        new Thread() {
            public void run() {
                WebCacheStore.this.initDatabase(context);
            }
        }
                .start();
    }

    private static void createTables() {
        if (database == null) {
            return;
        }
        // UNIQUE(url) ON CONFLICT REPLACE makes an insert for a URL that already exists replace
        // the old row, so each URL has at most one row.
        database.execSQL("CREATE TABLE " + "cache"
                + " (" + "_id" + " INTEGER PRIMARY KEY, " + "url"
                + " TEXT, " + "filepath" + " TEXT, " + "lastmodify" + " TEXT, "
                + "etag" + " TEXT, " + "expires" + " INTEGER, "
                + "expiresstring" + " TEXT, " + "mimetype" + " TEXT, "
                + "encoding" + " TEXT," + "httpstatus" + " INTEGER, "
                + "location" + " TEXT, " + "contentlength" + " INTEGER, "
                + "contentdisposition" + " TEXT, " + "crossdomain" + " TEXT, UNIQUE ("
                + "url" + ") ON CONFLICT REPLACE);");
        // Index on url for the WHERE url = ? lookups and deletes.
        database.execSQL("CREATE INDEX " + "cacheUrlIndex" + " ON "
                + "cache" + " (" + "url" + ")");
    }

    /**
     * Loops on wait() until initialized is set, which also covers spurious wakeups. Interrupts are
     * caught and waiting goes on. Returns false when the open left database null.
     */
    private boolean waitUntilReady() {
        synchronized (this) {
            while (!initialized)
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
        }
        return database != null;
    }

    public static synchronized WebCacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new WebCacheStore(context);
        }
        return instance;
    }

    /**
     * Synchronized on the same object as waitUntilReady, which is needed both for notify() and so
     * that waiters see initialized change.
     */
    private synchronized void initDatabase(Context context) {
        if (initialized) {
            return;
        }
        openDatabase(context);
        initialized = true;
        notify();
    }

    /**
     * Runs under initDatabase's lock, which the notify below requires. If the first open throws
     * SQLiteException, the file is deleted and opened once more; a second failure leaves it
     * unopened.
     */
    private void openDatabase(Context context) {
        try {
            database = context.openOrCreateDatabase("customWebviewCache.db", 0, null);
        } catch (SQLiteException ex) {
            if (context.deleteDatabase("customWebviewCache.db")) {
                try {
                    database = context.openOrCreateDatabase("customWebviewCache.db", 0, null);
                } catch (SQLiteException again) {
                }
            }
        }
        if (database == null) {
            // Sets the flag and wakes waiters early, so they get false instead of waiting for
            // setup that will not happen.
            initialized = true;
            notify();
            return;
        }
        // The drop and create run in one transaction, so a failure rolls both back. The cache
        // files are removed afterwards because no rows point to them any more.
        if (database.getVersion() != 4) {
            database.beginTransaction();
            try {
                dropCacheTable();
                createTables();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            CustomCacheManager.removeAllCacheFiles();
        }
        database.execSQL("PRAGMA read_uncommitted = true;");
        database.setLockingEnabled(false);
        // Column indexes are looked up once here and kept in statics for insert to bind by
        // position.
        insertHelper = new DatabaseUtils.InsertHelper(database, "cache");
        urlColumn = insertHelper.getColumnIndex("url");
        filepathColumn = insertHelper.getColumnIndex("filepath");
        lastModifyColumn = insertHelper.getColumnIndex("lastmodify");
        etagColumn = insertHelper.getColumnIndex("etag");
        expiresColumn = insertHelper.getColumnIndex("expires");
        expiresStringColumn = insertHelper.getColumnIndex("expiresstring");
        mimeTypeColumn = insertHelper.getColumnIndex("mimetype");
        encodingColumn = insertHelper.getColumnIndex("encoding");
        httpStatusColumn = insertHelper.getColumnIndex("httpstatus");
        locationColumn = insertHelper.getColumnIndex("location");
        contentLengthColumn = insertHelper.getColumnIndex("contentlength");
        contentDispositionColumn = insertHelper.getColumnIndex("contentdisposition");
        crossDomainColumn = insertHelper.getColumnIndex("crossdomain");
    }

    private static void dropCacheTable() {
        database.execSQL("DROP TABLE IF EXISTS " + "cache");
        // The version is written together with the table drop, inside the caller's transaction, so
        // version 4 is stored only when the new schema is.
        database.setVersion(4);
    }

    /**
     * A null url or a failed open skips the insert. Thanks to the REPLACE conflict rule, caching a
     * URL again overwrites its row.
     */
    void insert(String url, CustomCacheManager.CacheResult ret) {
        if (url == null || !waitUntilReady()) {
            return;
        }
        insertHelper.prepareForInsert();
        insertHelper.bind(urlColumn, url);
        insertHelper.bind(filepathColumn, ret.filePath);
        insertHelper.bind(lastModifyColumn, ret.lastModified);
        insertHelper.bind(etagColumn, ret.etag);
        insertHelper.bind(expiresColumn, ret.expires);
        insertHelper.bind(expiresStringColumn, ret.expiresString);
        insertHelper.bind(mimeTypeColumn, ret.mimeType);
        insertHelper.bind(encodingColumn, ret.encoding);
        insertHelper.bind(httpStatusColumn, ret.httpStatusCode);
        insertHelper.bind(locationColumn, ret.location);
        insertHelper.bind(contentLengthColumn, ret.contentLength);
        insertHelper.bind(contentDispositionColumn, ret.contentDisposition);
        insertHelper.bind(crossDomainColumn, ret.crossDomain);
        insertHelper.execute();
    }

    void clear() {
        if (!waitUntilReady()) {
            return;
        }
        // Deletes every row; the cache files on disk are left alone.
        database.delete("cache", null, null);
    }

    /**
     * Example: begin, begin, commit returns false because the depth is now 1; the next commit
     * returns true and ends the real transaction.
     */
    boolean commitTransaction() {
        if (--transactionDepth == 0) {
            try {
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than an empty list when the table has no rows.
     */
    List<String> getFilepaths() {
        List<String> paths = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT filepath FROM cache", null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                paths = new ArrayList<String>(cursor.getCount());
                do {
                    paths.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            return paths;
        } catch (IllegalStateException ex) {
            // whatever was read before the failure is still returned
            return paths;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for a URL that is not cached. Fields are read by their position in the SELECT
     * list, so a column added there needs its getter index updated too.
     */
    CustomCacheManager.CacheResult getCacheResult(String url) {
        if (url == null || !waitUntilReady()) {
            return null;
        }
        CustomCacheManager.CacheResult saved = null;
        Cursor cursor = null;

        try {
            cursor =
                    database.rawQuery(
                            "SELECT " +
                                    "filepath" + ", " +
                                    "lastmodify" + ", " +
                                    "etag" + ", " +
                                    "expires" + ", " +
                                    "expiresstring" + ", " +
                                    "mimetype" + ", " +
                                    "encoding" + ", " +
                                    "httpstatus" + ", " +
                                    "location" + ", " +
                                    "contentlength" + ", " +
                                    "contentdisposition" + ", " +
                                    "crossdomain" +
                                    " FROM " + "cache" + " WHERE " + "url" + " = ?",
                            new String[]{
                                    url
                            });

            if (cursor.moveToFirst()) {
                saved = new CustomCacheManager.CacheResult();
                saved.filePath = cursor.getString(0);
                saved.lastModified = cursor.getString(1);
                saved.etag = cursor.getString(2);
                saved.expires = cursor.getLong(3);
                saved.expiresString = cursor.getString(4);
                saved.mimeType = cursor.getString(5);
                saved.encoding = cursor.getString(6);
                saved.httpStatusCode = cursor.getInt(7);
                saved.location = cursor.getString(8);
                saved.contentLength = cursor.getLong(9);
                saved.contentDisposition = cursor.getString(10);
                saved.crossDomain = cursor.getString(11);
            }
            return saved;
        } catch (IllegalStateException ex) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 without querying when the database did not open.
     */
    long getTotalSize() {
        if (database == null) {
            return 0L;
        }
        long size = 0L;
        Cursor cursor = null;
        try {
            cursor =
                database.rawQuery(
                    "SELECT SUM(contentlength) as sum FROM "
                            + "cache", null);
            if (cursor.moveToFirst())
                size = cursor.getLong(0);
            return size;
        } catch (IllegalStateException ex) {
            return size;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Removes only the row; the file at its filepath stays where it is.
     */
    void removeByUrl(String url) {
        if ((url == null) || (!waitUntilReady())) {
            return;
        }
        database.execSQL("DELETE FROM " + "cache" + " WHERE " + "url" + " = ?", new String[]{url});
    }

    /**
     * Returns true only for the outermost call, the one that actually began a transaction.
     */
    boolean beginTransaction() {
        if (++transactionDepth == 1) {
            database.beginTransaction();
            return true;
        }
        return false;
    }

    /**
     * Walks rows from the earliest expires value, subtracting each contentlength from bytesNeeded
     * until it is no longer positive, and deletes those rows in batches of 100 paths. It returns
     * the paths so the caller can remove the files. Example: bytesNeeded 250 and rows of lengths
     * 100, 0 and 200 give 150, then the zero-length row is skipped, then -50; two paths are bound
     * and deleted.
     */
    List<String> evictOldest(long bytesNeeded) {
        List<String> paths = new ArrayList<String>(100);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT " + "contentlength" + ", " + "filepath" + " FROM " + "cache" + " ORDER BY expires ASC", null);
            if (cursor.moveToFirst()) {
                StringBuilder builder = new StringBuilder(1620);
                builder.append("DELETE FROM " + "cache" + " WHERE " + "filepath" + " IN (?");
                // Builds one statement with 100 placeholders, which is reused for every batch.
                for (int i = 1; i < 100; i++) {
                    builder.append(", ?");
                }
                builder.append(")");
                SQLiteStatement compiled = null;
                try {
                    compiled = database.compileStatement(builder.toString());
                    int index = 1;
                    do {
                        long contentLength = cursor.getLong(0);
                        // In a do-while, continue jumps to the loop condition, so a zero-length
                        // row still moves the cursor forward.
                        if (contentLength == 0L)
                            continue;
                        bytesNeeded -= contentLength;
                        String filePath = cursor.getString(1);
                        compiled.bindString(index, filePath);
                        paths.add(filePath);
                        // After 100 bindings the batch runs, the bindings are cleared, and binding
                        // starts again at 1.
                        if (index == 100) {
                            compiled.execute();
                            compiled.clearBindings();
                            index = 1;
                        } else {
                            index++;
                        }
                    } while ((cursor.moveToNext()) && (bytesNeeded > 0L));
                    // A partial batch runs with its remaining placeholders unbound, which are
                    // NULL. IN never matches NULL, so only the bound paths are deleted.
                    if (index > 1)
                        compiled.execute();
                    return paths;
                } catch (IllegalStateException ex) {
                    // Returns the paths gathered up to the failure.
                    return paths;
                } finally {
                    if (compiled != null)
                        compiled.close();
                }
            }
        } catch (IllegalStateException ex) {
            return paths;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return paths;
    }
}
