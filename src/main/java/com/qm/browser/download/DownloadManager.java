/*
 * Coordinates a browser's downloads by keeping the shared list of download tasks, saving each
 * change through the database worker, allowing at most three to run at once, showing status-bar
 * notifications and passing lifecycle events to listeners through a Handler. init must run first
 * to store the context and create the Handler. getInstance or a non-lazy init then builds the
 * single manager and starts a load of stored tasks that replaces the list and releases a latch,
 * which awaitLoaded blocks on. A task's integer status drives scheduling: 0 waits for a slot, 1
 * runs, 2 is paused, 3 failed, 4 finished, and 5 is set on paused tasks by resumeStopped.
 * Finishing, failing, deleting or pausing a task can start the next waiting one, falling back to
 * resumeQueue when both auto-dialog session flags are set, and destroy pauses what remains, stops
 * the worker and clears all static state.
 */
package com.qm.browser.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.AppDirs;
import com.qm.browser.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Core controller for the download subsystem.
 * <p>
 * Owns the in-memory list of {@link DownloadTask}s, persists them via
 * {@link DownloadDatabase}, schedules up to three parallel
 * downloads, surfaces notifications, and dispatches
 * lifecycle events to any registered {@link DownloadEventListener}.
 * <p>
 * Class is final and uses a singleton entry point ({@link #getInstance}).
 */
public final class DownloadManager {

    /**
     * Public and static, so it is reachable without the instance; it is null before initEngine
     * runs and again after destroy.
     */
    public static DownloadDatabase engine;
    /**
     * Built in init on the calling thread, so listener callbacks from postEvent run on that
     * thread's looper; postEvent needs it, so init must run before any event is posted.
     */
    private static Handler handler = null;
    private static Context appContext;
    /**
     * Count of one, created next to the instance and counted down when the stored tasks have
     * loaded; while it is null, awaitLoaded returns at once.
     */
    private static CountDownLatch loadLatch = null;
    private static DownloadManager instance;
    /**
     * Replaced as a whole when the load finishes, so a reference taken earlier can still point at
     * the empty list made by the constructor; traversals in this class lock on the list object.
     */
    private static List<DownloadTask> tasks;
    private static DownloadsLoadedListener loadedListener = null;

    /**
     * Only stored and returned here; none of the scheduling code in this class reads it.
     */
    private boolean mobileDataAllowed = false;
    /**
     * Added as the first event listener in the constructor and removed again in destroy.
     */
    private ApkInstallNotifier notificationListener = null;
    private SDCardStateMonitor sdCardMonitor = null;
    /**
     * Set by destroy and checked by deleteTask and pauseTask, which then skip resumeQueue.
     */
    private boolean destroyed = false;
    /**
     * Changed only under the manager's monitor, while the runnable that postEvent queues walks it
     * later on the handler thread.
     */
    private List<DownloadEventListener> listeners;
    private NotificationManager notificationManager;
    /**
     * The last notification built; showFinalNotification cancels the task's previous notification
     * only when this is non-null.
     */
    private Notification notification;

    /**
     * Registers the storage monitor for the connectivity action and the media shared, mounted,
     * unmounted, checking, eject and removed broadcasts; destroy unregisters it, so the
     * constructor is the only place that should register it.
     */
    private void registerSdCardReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        sdCardMonitor = new SDCardStateMonitor();
        appContext.registerReceiver(sdCardMonitor, filter);
    }

    /**
     * Forwards to the statistics singleton; callers pass event type 7 with source 6 for a new
     * download and source 1 for a finished one, with URL and extension joined by "!,!".
     */
    private void logStatistics(int eventType, int sourceType, String sourceData, int sourceCount) {
        StatisticsManager.getDefaultInstance().recordEvent(eventType, sourceType, sourceData, sourceCount);
    }

    /**
     * Reads the static appContext, so init must have stored a context before getInstance or init
     * reaches this constructor.
     */
    private DownloadManager() {
        tasks = new ArrayList<DownloadTask>();
        notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        listeners = new ArrayList<DownloadEventListener>();
        notificationListener = new ApkInstallNotifier(appContext);
        addListener(notificationListener);
        registerSdCardReceiver();
    }

    /**
     * Lazy accessor — auto-creates the engine and worker on first call.
     *
     * @return the singleton, or null if {@link #init} was never called
     */
    public static DownloadManager getInstance() {
        // With no context the manager can't be built, so callers get null until init has run.
        if (appContext == null)
            return null;
        // The latch is made after the constructor but before initEngine, so the load callback
        // finds it and counts it down.
        if (instance == null) {
            instance = new DownloadManager();
            loadLatch = new CountDownLatch(1);
            initEngine(instance);
        }
        return instance;
    }

    /**
     * Hands the freshly-constructed manager to the database layer and kicks off a
     * bulk load of the stored tasks. The listener counts down {@code loadLatch}
     * so callers can {@link #awaitLoaded()}.
     */
    public static void initEngine(DownloadManager manager) {
        // The database receives a back-reference to this manager and is opened before any load is
        // queued on its worker.
        engine = new DownloadDatabase(appContext, manager);
        engine.open();
        loadedListener = new DownloadsLoadedListener() {
            @Override
            public void onTasksLoaded(List<DownloadTask> result) {
                // A null result leaves the current list in place, but the latch is released either
                // way, so waiters go on even when nothing was loaded.
                if (result != null) {
                    DownloadManager.tasks = result;
                }
                if (loadLatch != null) {
                    loadLatch.countDown();
                }
            }
        };
        // The worker hands the stored tasks to onTasksLoaded above.
        engine.getWorker().loadAll(loadedListener);
    }

    /**
     * Asks the media scanner to index the finished file, only while external storage is mounted
     * read-write; any exception is dropped, so a failed scan never breaks the finishing step.
     */
    public static void scanMediaFile(Context context, File outputFile) {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile));
                context.sendBroadcast(scanIntent);
            }
        } catch (Exception ex) {

        }
    }

    public boolean isMobileDataAllowed() {
        return mobileDataAllowed;
    }

    public void setMobileDataAllowed(boolean allowed) {
        mobileDataAllowed = allowed;
    }

    /**
     * Maps the external storage state to 0 for mounted read-write, 2 for mounted read-only and 1
     * for every other state, such as removed or shared.
     */
    public int getStorageState() {
        String state = Environment.getExternalStorageState();
        int result = 1;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = 0;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = 2;
        }
        return result;
    }

    /**
     * Opens the download dialog when the target storage has room for the
     * content, otherwise shows a storage warning.
     */
    public void startDownloadDialog(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String referer) {
        // Only storage state 0 uses the external space check; read-only or missing storage checks
        // the data partition instead. Warning type 3 means too little external space and 5 too
        // little internal space, so a 50 MB file with 40 MB free on a mounted card opens the type
        // 3 warning.
        int storageState = getStorageState();
        if (storageState == 0) {
            if (hasEnoughSdSpace(contentLength)){
                // The flag is required because appContext is not an Activity context; the extras
                // carry every request field to the dialog.
                Intent dialogIntent = new Intent(appContext, DownloadDialog.class);
                dialogIntent.putExtra("url", url);
                dialogIntent.putExtra("userAgent", userAgent);
                dialogIntent.putExtra("contentDisposition", contentDisposition);
                dialogIntent.putExtra("mimetype", mimetype);
                dialogIntent.putExtra("contentLength", contentLength);
                dialogIntent.putExtra("referer", referer);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(dialogIntent);
            } else {
                Intent warningIntent = new Intent(appContext, DownloadWarningDialog.class);
                warningIntent.putExtra("DOWNLOAD_WARNING_TYPE", 3);
                warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(warningIntent);
            }
        }  else {
            if (hasEnoughDataSpace(contentLength)) {
                Intent dialogIntent = new Intent(appContext, DownloadDialog.class);
                dialogIntent.putExtra("url", url);
                dialogIntent.putExtra("userAgent", userAgent);
                dialogIntent.putExtra("contentDisposition", contentDisposition);
                dialogIntent.putExtra("mimetype", mimetype);
                dialogIntent.putExtra("contentLength", contentLength);
                dialogIntent.putExtra("referer", referer);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(dialogIntent);


            } else {
                Intent warningIntent = new Intent(appContext, DownloadWarningDialog.class);
                warningIntent.putExtra("DOWNLOAD_WARNING_TYPE", 5);
                warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(warningIntent);
            }
        }
    }

    /**
     * Free space is available blocks times block size, compared strictly: with 4096-byte blocks
     * and 256 free, 1048576 bytes are free, so a 1048576-byte file is refused and a 1048575-byte
     * file passes. A StatFs failure here is not caught.
     */
    public boolean hasEnoughDataSpace(long size) {
        String path = Environment.getDataDirectory().getAbsolutePath();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        if (availableBlocks * blockSize > size) {
            return true;
        }
        return false;
    }

    /**
     * Same strict comparison against external storage; any exception, such as StatFs failing on an
     * unavailable path, is printed and counts as not enough space.
     */
    public boolean hasEnoughSdSpace(long size) {
        boolean result = false;
        try {
            File externalDir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(externalDir.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            if (size < availableBlocks * blockSize) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Core insert path: skips URLs the engine already knows, dedupes by name
     * across the whole task list (rejecting duplicates), then either queues the
     * task (if the running cap is reached) or starts it immediately.
     */
    public void addDownload(String url, String userAgent, String contentDisposition, String
            mimetype, String filename, long contentLength, int visibility, int invisibility, File folder, String referer) {
        // When the engine reports the URL as already downloaded, nothing happens, not even the
        // toast.
        if (engine.isDownloaded(url)) {
            return;
        }
        // Visibility 0 shows the "task added" toast before the name check runs, so a request then
        // dropped as a duplicate still shows it.
        if (visibility == 0) {
            Toast.makeText(appContext, appContext.getString(R.string.download_tasks_added), Toast.LENGTH_SHORT).show();
        }
        // The name match is exact and case-sensitive, unlike promptReplace, which ignores case; a
        // match drops the request without notice.
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask tempTask = it.next();
                if (tempTask != null && tempTask.getFileName() != null && tempTask.getFileName().equals(filename)) {
                    return;
                }
            }
        }
        // The id, drawn from 0 to Integer.MAX_VALUE - 1, also keys the task's notification and its
        // database updates.
        Random idGen = new Random();
        int id = idGen.nextInt(Integer.MAX_VALUE);
        DownloadTask task = new DownloadTask(this, url, id, filename, userAgent, "", "", (int) contentLength, visibility, invisibility, folder, referer);
        // With fewer than three running, the new task gets status 1 and starts at once; otherwise
        // it is stored with status 0 until startNextWaiting picks it up.
        if (countRunning() < 3) {
            task.setStatus(1);
            engine.getWorker().enqueue(task);
            task.start(null);
        } else {
            task.setStatus(0);
            engine.getWorker().enqueue(task);
        }
        // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a name with no
        // dot, such as "readme", gives the whole name because lastIndexOf returns -1.
        String fileExt = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
        logStatistics(7, 6, url + "!,!" + fileExt, 0);
        // The task joins the in-memory list only after it has been stored and possibly started.
        addTask(task);
    }

    public void addDownloadWithDefaults(String url, String userAgent, String contentDisposition, String mimetype, String filename, long contentLength, int visibility, int invisibility, String referer) {
        // Blocks until stored tasks are loaded so the duplicate-name check in addDownload sees
        // them; the external downloads folder wins, then the internal one, and if both are null
        // the folder stays null.
        awaitLoaded();
        File targetFolder = null;
        if (AppDirs.getDownloadsDir() != null) {
            targetFolder = AppDirs.getDownloadsDir();
        } else if (AppDirs.getInternalDownloadsDir() != null) {
            targetFolder = AppDirs.getInternalDownloadsDir();
        }
        addDownload(url, userAgent, contentDisposition, mimetype, filename, contentLength, visibility, invisibility, targetFolder, referer);
    }

    /**
     * Same three-slot rule as addDownload, but it updates the existing record instead of
     * enqueueing a new one; resumePos and notify are not read.
     */
    public void resumeDownload(DownloadTask task, long resumePos, boolean notify) {
        if (task == null) {
            return;
        }
        if (countRunning() < 3) {
            task.setStatus(1);
            engine.getWorker().update(task);
            task.start(null);
        } else {
            task.setStatus(0);
            engine.getWorker().update(task);
        }
    }

    /**
     * Marks the task finished with status 4, records its final length and clears auto-resume, then
     * frees its slot by starting one waiting task, or, when none waits and both session flags are
     * set, resuming the queue; all of it runs under the list lock.
     */
    public void finishDownload(DownloadTask task, int totalLen) {
        synchronized (tasks) {
            task.setStatus(4);
            task.setTotalLength(totalLen);
            task.setAutoResumed(false);
            engine.getWorker().complete(task);
            engine.getWorker().update(task);
            if (!startNextWaiting() && AutoDialogController.sessionActive && AutoDialogController.sessionFlag) {
                resumeQueue();
            }
            showFinalNotification(task);
            postEvent("EVT_DOWNLOAD_ON_FINISHED", task);

            // The scan path is the stored folder, a slash and the file name.
            scanMediaFile(appContext, new File(task.getFolder().getAbsolutePath() + "/" + task.getFileName()));
            // Statistics are sent only for a non-empty URL, using source 1 for a finished download
            // and the text after the last dot as the file type.
            if (task.getUrl() != null && !task.getUrl().equals("")) {
                String path = task.getUrl();
                int pointIndex = task.getFileName().lastIndexOf(".");
                String fileType = task.getFileName().substring(pointIndex + 1, task.getFileName().length());
                logStatistics(7, 1, path + "!,!" + fileType, 0);
            }
        }
    }

    /**
     * Saves the task's own downloaded length, not bytesWritten, to the database; unlike finish and
     * error, no waiting task is started here.
     */
    public void abortDownload(DownloadTask task, int bytesWritten) {
        engine.updateDownloadedLength(task.getId(), task.getDownloadedLength());
        showFinalNotification(task);
        postEvent("EVT_DOWNLOAD_ON_ABORT", task);
    }

    /**
     * The start notification is attempted in every case, but the restart event goes out only when
     * the task's status was 1.
     */
    public void restartDownload(DownloadTask task) {
        int statusBackup = task.getStatus();
        showStartNotification(task);
        if (statusBackup == 1) {
            postEvent("EVT_DOWNLOAD_ON_RESTART", task);
        }
    }

    /**
     * Called per progress step: redraws the task's notification, then tells listeners.
     */
    public void notifyProgress(DownloadTask task) {
        showProgressNotification(task);
        postEvent("EVT_DOWNLOAD_ON_PROGRESS", task);
    }

    /**
     * Fills the freed slot the same way finishDownload does, under the list lock.
     */
    public void markError(DownloadTask task) {
        synchronized (tasks) {
            // Status 3 marks an error. markFailed is called before the notification so that
            // showFinalNotification picks the failed message.
            task.setStatus(3);
            engine.getWorker().update(task);
            task.markFailed();
            showFinalNotification(task);
            if (!startNextWaiting()) {
                if (AutoDialogController.sessionActive && AutoDialogController.sessionFlag) {
                    resumeQueue();
                }
            }
            postEvent("EVT_DOWNLOAD_ON_ERROR", task);
        }
    }

    /**
     * Only a finished state is drawn; progress is not read, and when done is false nothing
     * happens.
     */
    public void updateNotification(DownloadTask task, int progress, boolean done) {
        if (done) {
            showFinalNotification(task);
        }
    }

    /**
     * Pauses every unfinished task and clears its notification.
     */
    public void cancelAll() {
        // With no manager there is nothing to stop; finished tasks (status 4) are not paused, but
        // their notifications are cleared too.
        if (instance == null) {
            return;
        }
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                if (t != null) {
                    if (t.getStatus() != 4) {
                        // Passing holdQueue as true keeps pauseTask from starting waiting tasks
                        // while everything is being paused.
                        pauseTask(t, false, true, true);
                    }
                }
                notificationManager.cancel(t.getId());
            }
        }
    }

    /**
     * Only running tasks that carry the auto-resume flag are paused; each gets a pause event here
     * and another from pauseTask, and the flag is set again after pauseTask clears it, which keeps
     * them eligible for resumeQueue.
     */
    public void pauseAll() {
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                if (t != null) {
                    if (t.getStatus() == 1) {
                        if (t.isAutoResumed()) {
                            postEvent("EVT_DOWNLOAD_ON_PAUSE", t);
                            // Passing holdQueue as false here lets each pause start a waiting
                            // task or resume the queue.
                            pauseTask(t, true, false, true);
                            t.setAutoResumed(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits for the load first; a null list means destroy has already run.
     */
    public void resumeStopped() {
        awaitLoaded();
        if (tasks == null) {
            return;
        }
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask tempTask = it.next();
                // Tasks paused with status 2 are moved to status 5 and flagged auto-resumed, which
                // is the state that resumeQueue and countActive look for.
                if (tempTask != null && tempTask.getStatus() == 2) {
                    tempTask.setStatus(5);
                    tempTask.setAutoResumed(true);
                    engine.getWorker().update(tempTask);
                }
            }
        }
    }

    /**
     * Does nothing while any task runs; otherwise restarts the first task in list order with
     * status 5 or the auto-resume flag, one task at most. autoDialogPending is set whenever no
     * task was running, even if none was restarted.
     */
    public void resumeQueue() {
        if (countRunning() > 0) {
            return;
        }
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask task = it.next();
                if (task != null && (task.getStatus() == 5 || task.isAutoResumed())) {
                    postEvent("EVT_DOWNLOAD_ON_PROGRESS", task);
                    task.setStatus(1);
                    engine.getWorker().update(task);
                    task.start(null);
                    task.setAutoResumed(true);
                    break;
                }
            }
        }
        AutoDialogController.autoDialogPending = true;
    }

    /**
     * Starts at most one task: the first in list order with status 0 while fewer than three run,
     * returning true. False means no task waits or no slot is free; countRunning locks the same
     * list again, which Java's reentrant monitors allow.
     */
    public boolean startNextWaiting() {
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask task = it.next();
                if (task != null && task.getStatus() == 0 && countRunning() < 3) {
                    postEvent("EVT_DOWNLOAD_ON_PROGRESS", task);
                    task.setStatus(1);
                    engine.getWorker().update(task);
                    task.start(null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Invisibility 1 hides all notifications for the task; using the task id as the notification
     * id makes each update replace the one before.
     */
    private void showProgressNotification(DownloadTask task) {
        if (task.getInvisibility() == 1) {
            return;
        }
        Intent intent = new Intent(appContext.getApplicationContext(),
                DownloadsListActivity.class);
        // Request code 0 with no flags, so every download notification opens the same
        // downloads-list intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                appContext.getApplicationContext(), 0, intent, 0);
        // The task's name and percentage (a running bar while the length is unknown); a tap opens
        // the downloads list.
        notification = new Notification.Builder(appContext).setSmallIcon(R.drawable.download_anim)
                .setContentTitle(task.getFileName()).setProgress(100, task.getProgress(), task.getTotalLength() <= 0)
                .setContentIntent(contentIntent).build();
        notificationManager.notify(task.getId(), notification);
    }

    private void showStartNotification(DownloadTask task) {
        if (task.getInvisibility() == 1) {
            return;
        }
        // Built with the older constructor; it is posted only when its contentView is non-null,
        // otherwise the method returns without notifying.
        notification = new Notification(R.drawable.download_anim,
                appContext.getString(R.string.DownloadNotification_DownloadStart),
                System.currentTimeMillis());
        Intent intent = new Intent(appContext.getApplicationContext(),
                DownloadsListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                appContext.getApplicationContext(), 0, intent, 0);
        if (notification.contentView == null) {
            return;
        }
        notificationManager.notify(task.getId(), notification);
    }

    private void showFinalNotification(DownloadTask task) {
        if (task.getInvisibility() == 1) {
            return;
        }
        // Clears the progress notification under the same id before the final one is posted.
        if (notification != null) {
            notificationManager.cancel(task.getId());
        }
        String finishedMsg;
        // The order matters: failed is tested before cancelled and stopping, so a task marked
        // failed always shows the failed message. Only a task with none of these flags shows the
        // complete message.
        if (task.isFailed()) {
            finishedMsg = appContext.getString(R.string.DownloadNotification_DownloadFailed);
        } else if (task.isCancelled()) {
            finishedMsg = appContext.getString(R.string.DownloadNotification_DownloadCanceled);
        } else if (task.isStopping()) {
            finishedMsg = appContext.getString(R.string.DownloadNotification_DownloadPaused);
        } else {
            finishedMsg = appContext.getString(R.string.DownloadNotification_DownloadComplete);
        }
        notification = new Notification(R.drawable.stat_sys_download,
                finishedMsg,
                System.currentTimeMillis());
        // Auto-cancel removes the final notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(appContext.getApplicationContext(),
                DownloadsListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                appContext.getApplicationContext(), 0, intent, 0);
        notification.contentIntent = contentIntent;
        notificationManager.notify(task.getId(), notification);
    }

    /**
     * fileName names both the matching tasks and the ".dt" sidecar files removed in both download
     * folders.
     */
    public void deleteTask(DownloadTask task, String fileName, boolean refillSlot, boolean deleteFile, boolean checkAll) {
        // The folder stored for this task wins, else the default external downloads folder;
        // partial data sits in a file named after the task with ".dt" appended, in that folder and
        // in the internal one.
        File folder = null;
        String storedFolder = engine.getFolderPath(task.getId());
        if (storedFolder == null) {
            folder = AppDirs.getDownloadsDir();
        } else {
            folder = new File(storedFolder);
        }

        File internalFolder = AppDirs.getInternalDownloadsDir();
        File tempFile = null;
        File internalTempFile = null;
        tempFile = new File(folder, fileName + ".dt");
        internalTempFile = new File(internalFolder, fileName + ".dt");
        synchronized (tasks) {
            List<DownloadTask> tasksArray = new ArrayList<DownloadTask>();
            // With checkAll, every task with exactly this name is collected and running ones are
            // paused; removal and notification clearing come in a second pass, because removing
            // during the first iteration would make the iterator throw
            // ConcurrentModificationException.
            if (checkAll) {
                Iterator<DownloadTask> it = tasks.iterator();
                while (it.hasNext()) {
                    DownloadTask tempTask = it.next();
                    if (tempTask != null && tempTask.getFileName() != null && tempTask.getFileName().equals(fileName)) {
                        tasksArray.add(tempTask);
                        if (tempTask.getStatus() == 1) {
                            // Passing holdQueue as false lets each pause start a waiting task.
                            pauseTask(tempTask, true, true, false);
                        }
                    }
                }
                Iterator<DownloadTask> it2 = tasksArray.iterator();
                while (it2.hasNext()) {
                    DownloadTask tempTask = it2.next();
                    if (tempTask != null) {
                        notificationManager.cancel(tempTask.getId());
                        tasks.remove(tempTask);
                    }
                }
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (internalTempFile.exists()) {
                    internalTempFile.delete();
                }
            } else {
                // Otherwise only this task leaves the list: a running one is cancelled and its
                // ".dt" files are left, any other has them deleted now.
                tasks.remove(task);
                if (task.getStatus() == 1) {
                    task.cancel();
                } else {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    if (internalTempFile.exists()) {
                        internalTempFile.delete();
                    }
                }
            }
            // deleteFile also removes the task's file from both folders, named by the task rather
            // than by fileName.
            if (deleteFile) {
                File file = new File(folder, task.getFileName());
                if (file.exists()) {
                    file.delete();
                }
                file = new File(internalFolder, task.getFileName());
                if (file.exists()) {
                    file.delete();
                }
            }

            // In every branch the record is removed, pending worker work for the task is cancelled
            // and its notification cleared.
            engine.getWorker().remove(task);
            engine.getWorker().cancel(task);
            notificationManager.cancel(task.getId());
        }
        // refillSlot runs after the list lock is released and fills the freed slot like
        // finishDownload, skipping resumeQueue after destroy.
        if (refillSlot) {
            if (!startNextWaiting()) {
                if (AutoDialogController.sessionActive && AutoDialogController.sessionFlag && !destroyed) {
                    resumeQueue();
                }
            }
        }
    }

    /**
     * Sets status 2, clears auto-resume, saves the change, then stops the task with the paused
     * argument; a null task skips all of that but can still trigger scheduling below.
     */
    public void pauseTask(DownloadTask task, boolean paused, boolean startNext, boolean holdQueue) {
        if (task != null) {
            task.setStatus(2);
            task.setAutoResumed(false);
            engine.getWorker().update(task);
            task.stop(paused);
            postEvent("EVT_DOWNLOAD_ON_PAUSE", task);
        }
        // Scheduling runs only when holdQueue is false. The startNext argument has no effect on
        // it.
        if (!holdQueue) {
            if (!startNextWaiting()) {
                if (AutoDialogController.sessionActive && AutoDialogController.sessionFlag && !destroyed) {
                    resumeQueue();
                }
            }
        }
    }

    /**
     * Returns true if {@code targetFileName} already exists among the in-memory
     * tasks; when it does, also shows the user-facing replace prompt via
     * {@link DialogUtils}, whose confirm action deletes the old task and
     * starts the download again.
     */
    public boolean promptReplace(String targetFileName, String originUrl, String userAgent, String contentDisposition, String mimetype, long contentLength, String referer) {
        // The match ignores case and only the first match prompts; the method returns true at
        // once, before the user answers. Confirming deletes every task with that name, then adds
        // the download again with visibility 0 in the default folder.
        for (DownloadTask task : tasks) {
            if (targetFileName.equalsIgnoreCase(task.getFileName())) {
                View.OnClickListener replaceListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteTask(task, task.getFileName(), true, false, true);
                        addDownloadWithDefaults(originUrl, userAgent, contentDisposition, mimetype, targetFileName, contentLength, 0, 0, referer);
                    }
                };
                String content = appContext.getString(R.string.replace_recover);
                String title = appContext.getString(R.string.replace_hint);
                DialogUtils.showCommonAlert(DialogUtils.currentActivity, title, content, replaceListener, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every stored row for a URL matching targetUrl without regard to case and returns the
     * first match's file name; no match or any exception gives null, and the cursor is closed in
     * every case.
     */
    public String queryFileName(String targetUrl) {
        Cursor cursor = null;
        String cacheName = null;
        if (targetUrl == null) {
            return null;
        }
        try {
            cursor = engine.queryAll();
            boolean moveSuccess;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String url = cursor.getString(cursor
                            .getColumnIndex("url"));
                    if (targetUrl.equalsIgnoreCase(url)) {
                        cacheName = cursor.getString(cursor
                                .getColumnIndex("filename"));
                        break;
                    }
                    moveSuccess = cursor.moveToNext();
                } while (moveSuccess);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cacheName;
    }

    /**
     * Pauses all unfinished downloads, releases notifications, and shuts down the
     * worker. After this call the engine and all in-memory state is null.
     */
    public void destroy() {
        // destroyed is set first so the pauses below skip resumeQueue; once statics are cleared,
        // getInstance returns null until init stores a context again.
        if (instance == null) {
            return;
        }
        destroyed = true;
        removeListener(notificationListener);
        notificationListener = null;
        appContext.unregisterReceiver(sdCardMonitor);
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                if (t != null) {
                    if (t.getStatus() != 4) {
                        // Passing holdQueue as true keeps these pauses from starting other tasks
                        // while shutting down.
                        pauseTask(t, false, true, true);
                    }
                }
                notificationManager.cancel(t.getId());
            }
            // The worker is shut down and then told to quit, both inside the list lock, before the
            // static fields are cleared.
            engine.getWorker().shutdown();
            engine.getWorker().quit();
            handler = null;
            appContext = null;
            tasks = null;
            loadLatch = null;
            loadedListener = null;
            engine = null;
            instance = null;
        }
    }

    public DownloadDatabase getEngine() {
        return engine;
    }

    public ApkInstallNotifier getNotificationListener() {
        return notificationListener;
    }

    /**
     * Removing a listener that isn't registered does nothing.
     */
    public synchronized void removeListener(DownloadEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * A listener that is already registered is not added a second time, so it gets each event
     * once.
     */
    public synchronized void addListener(DownloadEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Each listener receives the event name and task later, on the handler thread, rather than on
     * the thread that posts it.
     */
    public synchronized void postEvent(final String eventName, final Object eventSource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator<DownloadEventListener> iterator = listeners.iterator(); iterator.hasNext();) {
                    iterator.next().onDownloadEvent(eventName, eventSource);
                }
            }
        });
    }

    /**
     * An interrupt ends the wait and is ignored, so the list may not be loaded yet when this
     * returns.
     */
    public void awaitLoaded() {
        try {
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns the first task in list order with that URL, or null when there is none.
     */
    public DownloadTask findTaskByUrl(String url) {
        synchronized (tasks) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask tempTask = it.next();
                // The URL must match exactly and case-sensitively.
                if (tempTask != null && tempTask.getUrl() != null && tempTask.getUrl().equals(url)) {
                    return tempTask;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list itself; code walking it should lock on it the way this class does.
     */
    public List<DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * Counts status-1 tasks; the three-slot rule in addDownload, resumeDownload and
     * startNextWaiting compares against this.
     */
    public int countRunning() {
        synchronized (tasks) {
            int count = 0;
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                if (t != null) {
                    if (t.getStatus() == 1) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    public int countActive() {
        synchronized (tasks) {
            int count = 0;
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                if (t != null) {
                    // Counts tasks that resumeQueue would restart: status 5 or the auto-resume flag.
                    if (t.getStatus() == 5 || t.isAutoResumed()) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    /**
     * reset replaces a stored context; the Handler is made once on the calling thread; with lazy
     * false the manager and the load start now instead of on the first getInstance.
     */
    public static void init(Context appCtx, boolean reset, boolean lazy) {
        if (appContext == null || reset) {
            appContext = appCtx;
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (!lazy && instance == null) {
            instance = new DownloadManager();
            loadLatch = new CountDownLatch(1);
            DownloadManager.initEngine(instance);
        }
    }

    /**
     * Called once by the worker with the stored tasks, which may be null.
     */
    interface DownloadsLoadedListener {
        public void onTasksLoaded(List<DownloadTask> result);
    }

    /**
     * Appends under the list lock; no duplicate check is made here, as callers check names first.
     */
    public void addTask(DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

}
