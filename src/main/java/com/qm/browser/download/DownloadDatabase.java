/*
 * Keeps one row per download task in a SQLite table keyed by the task id, and rebuilds
 * DownloadTask objects from those rows. open() must run first: it opens the database and starts
 * the Worker, whose single thread applies queued inserts, updates, completion marks, deletes and
 * the bulk load in the order they were posted. Queries and updateDownloadedLength use the database
 * directly on the caller's thread. Each queued write carries its task as a token so cancel(task)
 * can drop that task's pending writes, and shutdown queues the close behind everything already
 * posted.
 */
package com.qm.browser.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The stored download tasks (downloads.db). Reads answer at once; writes and the loading of all
 * tasks run in order on the worker thread (getWorker()).
 */
public class DownloadDatabase {

    private static final String TABLE = "downloads";
    /**
     * The what of every queued write. Handler.removeMessages matches it together with the task
     * object by identity, so cancel must get the same DownloadTask instance that was posted.
     */
    private static final int MSG_WRITE = 1;

    private Context context;
    private DownloadManager manager;
    /**
     * Null until open() runs; every read and write goes through it.
     */
    private SQLiteDatabase db;
    private Worker worker;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            super(ctx, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is UNIQUE but not the primary key, so each row keeps an implicit rowid, which
            // queryAll sorts by; downloaded is the one column toValues never writes.
            db.execSQL("CREATE TABLE downloads (id INTEGER UNIQUE, url TEXT, filename TEXT, useragent TEXT,"
                    + " etag TEXT, lastmodify TEXT, totallength INTEGER, downloadedlength INTEGER, status INTEGER,"
                    + " paused INTEGER, visibility INTEGER, invisibility INTEGER, folder TEXT, referer TEXT,"
                    + " downloaded INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DownloadDatabase(Context context, DownloadManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public void open() {
        db = new Helper(context).getWritableDatabase();
        worker = new Worker();
        worker.start();
    }

    public Worker getWorker() {
        return worker;
    }

    private static String[] idArg(int id) {
        return new String[] { String.valueOf(id) };
    }

    /** True once a download of this URL has completed (and its task was not deleted). */
    public boolean isDownloaded(String url) {
        // Only complete() sets downloaded to 1; the cursor is closed in finally whether a row
        // matched or not.
        Cursor c = db.query(TABLE, new String[] { "id" }, "url=? AND downloaded=1", new String[] { url },
                null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Written at once on the caller's thread rather than queued, so cancel(task) cannot drop it. A
     * later queued update(task) rewrites the column with whatever the task holds when that job
     * runs.
     */
    public void updateDownloadedLength(int id, int len) {
        ContentValues values = new ContentValues();
        values.put("downloadedlength", len);
        db.update(TABLE, values, "id=?", idArg(id));
    }

    /** The folder the task was saved to, or null for an unknown task. */
    public String getFolderPath(int id) {
        Cursor c = db.query(TABLE, new String[] { "folder" }, "id=?", idArg(id), null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Every stored task, all columns ("url", "filename", ...), oldest first. */
    public Cursor queryAll() {
        // The caller owns the returned cursor and must close it, as loadAll does.
        return db.query(TABLE, null, null, null, null, null, "rowid");
    }

    /**
     * Leaves out id and downloaded, so update() changes neither; the paused column holds the
     * auto-resume marker, and a null folder is stored as null.
     */
    private static ContentValues toValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("url", task.getUrl());
        values.put("filename", task.getFileName());
        values.put("useragent", task.getUserAgent());
        values.put("etag", task.getEtag());
        values.put("lastmodify", task.getLastModify());
        values.put("totallength", task.getTotalLength());
        values.put("downloadedlength", task.getDownloadedLength());
        values.put("status", task.getStatus());
        values.put("paused", task.isAutoResumed() ? 1 : 0);
        values.put("visibility", task.getVisibility());
        values.put("invisibility", task.getInvisibility());
        values.put("folder", task.getFolder() == null ? null : task.getFolder().getAbsolutePath());
        values.put("referer", task.getReferer());
        return values;
    }

    private DownloadTask fromCursor(Cursor c) {
        String folder = c.getString(c.getColumnIndexOrThrow("folder"));
        DownloadTask task = new DownloadTask(manager, c.getString(c.getColumnIndexOrThrow("url")),
                c.getInt(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("filename")),
                c.getString(c.getColumnIndexOrThrow("useragent")), c.getString(c.getColumnIndexOrThrow("etag")),
                c.getString(c.getColumnIndexOrThrow("lastmodify")), c.getInt(c.getColumnIndexOrThrow("totallength")),
                c.getInt(c.getColumnIndexOrThrow("visibility")), c.getInt(c.getColumnIndexOrThrow("invisibility")),
                folder == null ? null : new File(folder), c.getString(c.getColumnIndexOrThrow("referer")));
        int status = c.getInt(c.getColumnIndexOrThrow("status"));
        // no worker survives the process: a task that was running is paused now
        task.setStatus(status == 1 ? 2 : status);
        task.setAutoResumed(c.getInt(c.getColumnIndexOrThrow("paused")) == 1);
        task.setDownloadedLength(c.getInt(c.getColumnIndexOrThrow("downloadedlength")));
        // A total of 0 or less leaves progress at its default of 0. The 100L makes the product a
        // long: 30,000,000 bytes of 60,000,000 give 3,000,000,000 / 60,000,000 = 50 instead of an
        // int overflow.
        if (task.getTotalLength() > 0) {
            task.setProgress((int) (task.getDownloadedLength() * 100L / task.getTotalLength()));
        }
        return task;
    }

    /**
     * The thread that writes the tasks, in the order asked. Pending writes of a task carry it as
     * their token, so cancel(task) can drop them.
     */
    public class Worker extends HandlerThread {
        private Handler handler;

        Worker() {
            super("Download Database Thread");
        }

        /**
         * Created lazily and synchronized so callers on different threads share one Handler;
         * getLooper() blocks until the started thread has its looper.
         */
        private synchronized Handler handler() {
            if (handler == null) {
                handler = new Handler(getLooper());
            }
            return handler;
        }

        /** Reads every stored task and hands the list to the listener on this worker's thread. */
        public void loadAll(final DownloadManager.DownloadsLoadedListener listener) {
            // Runs after every write already queued, so the list reflects them.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    List<DownloadTask> result = new ArrayList<DownloadTask>();
                    Cursor c = queryAll();
                    try {
                        while (c.moveToNext()) {
                            result.add(fromCursor(c));
                        }
                    } finally {
                        c.close();
                    }
                    listener.onTasksLoaded(result);
                }
            });
        }

        public void enqueue(final DownloadTask task) {
            post(task, new Runnable() {
                @Override
                public void run() {
                    ContentValues values = toValues(task);
                    values.put("id", task.getId());
                    // On a clashing id, REPLACE deletes the old row and inserts a new one, so
                    // enqueuing a task again resets its downloaded mark to the default 0.
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            });
        }

        public void update(final DownloadTask task) {
            post(task, new Runnable() {
                @Override
                public void run() {
                    // toValues runs when the job does, not when it is posted, so each queued
                    // update writes the task's state at that moment.
                    db.update(TABLE, toValues(task), "id=?", idArg(task.getId()));
                }
            });
        }

        /** Marks the task's URL as downloaded (see isDownloaded). */
        public void complete(final DownloadTask task) {
            post(task, new Runnable() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put("downloaded", 1);
                    db.update(TABLE, values, "id=?", idArg(task.getId()));
                }
            });
        }

        /** Deletes the task's row; a later cancel(task) does not undo it. */
        public void remove(final DownloadTask task) {
            // Posted without MSG_WRITE or the task token, which is why cancel(task) leaves it in
            // the queue.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    db.delete(TABLE, "id=?", idArg(task.getId()));
                }
            });
        }

        /** Drops the task's writes that have not run yet. */
        public void cancel(DownloadTask task) {
            handler().removeMessages(MSG_WRITE, task);
        }

        private void post(DownloadTask task, Runnable job) {
            // Obtaining the message with a Runnable makes the handler run job; what and obj serve
            // only as tags for removeMessages.
            Message msg = Message.obtain(handler(), job);
            msg.what = MSG_WRITE;
            msg.obj = task;
            handler().sendMessage(msg);
        }

        /** Runs the writes already asked for, then closes the database (waits up to 5 s). */
        public void shutdown() {
            final CountDownLatch closed = new CountDownLatch(1);
            // Queue order puts the close after every job already posted; a job posted after it
            // would reach a closed database.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    db.close();
                    closed.countDown();
                }
            });
            try {
                // On a timeout or an interrupt this returns while the close may still be pending
                // on the worker.
                closed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }
}
