/*
 * Records visited pages and clears history on a background HandlerThread, reached through a lazily
 * created singleton. insertEntry and requestClear queue ADD and CLEAR messages on WorkerHandler,
 * and start a new thread whenever the previous one has quit. After each message the worker quits
 * its looper if nothing else is queued, so the thread lives only while work is pending. A finished
 * clear is reported back through ClearFinishedHandler on the main looper, which calls the listener
 * stored by the latest requestClear.
 */
package com.qm.browser.history;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.utils.DialogUtils;

/**
 *  浏览器历史记录管理类
 */
public class HistoryManager {

    public interface ClearHistoryListener {
        void onClearHistoryFinished();
    }

    private class WorkerHandler extends Handler {

        /**
         * Set to false by quitIfIdle when the looper quits; after that, this handler can no longer
         * run messages.
         */
        public boolean active = false;

        public WorkerHandler(Looper looper) {
            super(looper);
            active = true;
        }

        /**
         * Synchronized on the handler itself, the same lock that insertEntry and requestClear hold
         * while queuing, so no request can land between this check and the quit.
         */
        private synchronized void quitIfIdle() {
            if (!hasMessages(MSG_CODE_CLEAR) && !hasMessages(MSG_CODE_ADD)) {
                active = false;
                getLooper().quit();
            }
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CODE_CLEAR: {
                    //清楚 历史记录
                    BookmarkManager.clearRecords(true, false);

                    // MSG_CODE_CLEAR is reused as the completion signal on the main thread.
                    mainHandler.obtainMessage(MSG_CODE_CLEAR)
                            .sendToTarget();
                }
                break;
                case MSG_CODE_ADD: {
                    // add this to history
                    Bundle args = (Bundle) msg.obj;
                    String title = args.getString("title");
                    String url = args.getString("url");
                    String originalUrl = args.getString("originalUrl");
                    // In no-trace mode the page is not stored at all.
                    boolean isPrivatebrowsingMode =
                            ConfigManager.isBrowserEnableNoTrace(false);
                    // 如果不是无痕浏览模式
                    if (!isPrivatebrowsingMode) {
                        BookmarkManager.insertHistory(title, url,
                                originalUrl);
                        // After each insert, eraseHistory gets the configured history size, with
                        // "90" as the default argument.
                        String erasenumstr = ConfigManager.getBrowserHistorySize(String.valueOf(90));
                        BookmarkManager.eraseHistory(erasenumstr);
                        // Also adds an input record for pages opened from InputActivity whose url
                        // has no record yet, using the url as the label when the title is null.
                        // The flag is reset only in that case.
                        if (InputActivity.fromInputActivity &&
                                !InputRecordHelper.containsUrl(context.getContentResolver(), url)) {
                            InputActivity.fromInputActivity = false;
                            ContentResolver cr = context.getContentResolver();
                            if (null != title) {
                                InputRecordHelper.addRecordWithDefaultData(cr, title, url);
                            } else {
                                InputRecordHelper.addRecordWithDefaultData(cr, url, url);
                            }
                        }
                    }
                }
                break;
                default:
                    // Unknown codes skip quitIfIdle.
                    return;
            }
            quitIfIdle();
        }
    }

    private class ClearFinishedHandler extends Handler {
        public ClearFinishedHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CODE_CLEAR) {
                // Calls whichever listener the latest requestClear stored.
                listener.onClearHistoryFinished();
            }
        }
    }

    public static void clearHistory(ClearHistoryListener lsnr) {
        HistoryManager.getDefaultInstance().
                requestClear(lsnr);
    }

    public static void refreshBookmarks() {
        HistoryManager.getDefaultInstance()
                .applyBookmarkTimestamp();
    }

    /**
     * Only the first call's context is kept; later calls get the existing instance.
     */
    public static HistoryManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new HistoryManager(
                    ctx);
        }
        return instance;
    }


    private static final int MSG_CODE_CLEAR = 0;
    private static final int MSG_CODE_ADD = 1;

    private static HistoryManager instance = null;

    /**
     * Supplies the main looper and the content resolver used for input records.
     */
    private Context context;

    // handler to the background thread
    private HandlerThread handlerThread = null;
    private WorkerHandler workerHandler = null;

    //ClearFinishedHandler to call back the listener on the main thread
    private ClearFinishedHandler mainHandler = null;

    //the listener of clear history
    private ClearHistoryListener listener = null;

    private HistoryManager(Context ctx) {
        context = ctx;
        // initialize ClearFinishedHandler
        mainHandler = new ClearFinishedHandler(
                context.getMainLooper());
    }

    /**
     * Used by the static entry points, which create the instance with DialogUtils.appContext when
     * none exists yet.
     */
    private static final HistoryManager getDefaultInstance() {
        if (instance == null) {
            instance = new HistoryManager(
                    DialogUtils.appContext);
        }
        return instance;
    }

    private void ensureWorkerThread() {
        boolean workerReady = (workerHandler != null);
        if (workerReady) {
            //synchronize here to ensure "active" is visible between threads
            synchronized (workerHandler) {
                workerReady = workerHandler.active;
            }
        }
        // A handler whose looper has quit is replaced along with its thread.
        if (workerHandler == null || !workerReady) {
            //the worker thread has quit, create another one
            handlerThread = new HandlerThread
                    ("History Manager Thread");
            handlerThread.start();
            workerHandler = new WorkerHandler
                    (handlerThread.getLooper());
        }
    }

    public static void addHistory(String title, String url, String originalUrl) {
        // Entries with a null title or url are dropped here, while insertEntry itself accepts a
        // null title.
        if (title != null && url != null) {
            HistoryManager.getDefaultInstance()
                    .insertEntry(title, url, originalUrl);
        }
    }

    public void requestClear(ClearHistoryListener lsnr) {
        ensureWorkerThread();
        // Stored before queuing, so a second clear overwrites the listener that both completions
        // report to.
        this.listener = lsnr;
        //send the clear request to the worker thread
        synchronized (workerHandler) {
            // A worker that quit since ensureWorkerThread is replaced; one still active can't quit
            // before the message is queued, as quitIfIdle waits for this lock.
            if (!workerHandler.active) {
                ensureWorkerThread();
            }
            Message msg = workerHandler.obtainMessage(MSG_CODE_CLEAR);
            workerHandler.sendMessage(msg);
        }
    }

    public void applyBookmarkTimestamp() {
        // Passes the stored main-activity creation time, with 0 as the default argument.
        BookmarkManager.applyTimestamp(ConfigManager.getLong
                ("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0L));
    }

    public void insertEntry(String title, String url, String originalUrl) {
        ensureWorkerThread();
        //send the add request to the worker thread
        synchronized (workerHandler) {
            // A freshly created worker stays active until it has handled a message, so the message
            // below can't be lost to a quit.
            if (!workerHandler.active) {
                ensureWorkerThread();
            }
            Message msg = workerHandler.obtainMessage(MSG_CODE_ADD);
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("url", url);
            args.putString("originalUrl", originalUrl);
            msg.obj = args;
            workerHandler.sendMessage(msg);
        }
    }

}
