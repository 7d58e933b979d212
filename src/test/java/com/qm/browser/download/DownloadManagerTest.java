/*
 * Runs DownloadManager against StandInServer's sample.apk. setUp starts the server and initialises
 * the config and the manager. startDownload adds the APK and returns once its .dt part file holds
 * bytes. tearDown releases the managers and joins the transfer thread, so no test's thread keeps
 * writing into the next test. DownloadPacing records each Range header the server received, and
 * lastRange reads the newest.
 */
package com.qm.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.network.NetworkManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.stub.DownloadPacing;
import com.qm.browser.stub.FileHandler;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.utils.DialogUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads from the stand-in (stubs/data/files/download/sample.apk, sent at about
 * 100 KB/s) through DownloadManager as the browser's screens call it, and the network changes
 * NetworkManager hands to AutoDialogController.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String URL = FileHandler.url("download/sample.apk");
    private static final String NAME = "sample.apk";

    private Application app;
    private DownloadManager manager;
    private byte[] source;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The source bytes are read once per test and compared with the downloaded file at the
        // end.
        source = Files.readAllBytes(new File("stubs/data/files/download/" + NAME).toPath());
        app = RuntimeEnvironment.getApplication();
        DialogUtils.appContext = app;
        ConfigManager.initialize(app);
        DownloadManager.init(app, true, false);
        manager = DownloadManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        NetworkManager.release();
        if (DownloadManager.getInstance() != null) {
            DownloadManager.getInstance().destroy();
        }
        // awaitStop joins any thread named "Download sample.apk" for up to 30 seconds, so the part
        // file is no longer being written when the next test starts.
        DownloadDriver.awaitStop(NAME);
        StatisticsManager.release();
        ConfigManager.release();
    }

    private DownloadTask startDownload() throws InterruptedException {
        manager.addDownloadWithDefaults(URL, "", null, "application/vnd.android.package-archive", NAME, 0, 0, 0, null);
        DownloadTask task = manager.findTaskByUrl(URL);
        // Waiting on the part file's length, rather than on the task's counter, ensures bytes are
        // on disk before a test pauses or deletes.
        File part = new File(task.getFolder(), NAME + ".dt");
        DownloadDriver.waitFor("the first bytes", () -> part.length() > 0);
        return task;
    }

    private String lastRange() {
        List<String> ranges = DownloadPacing.ranges();
        // The list must hold at least one range, or get(-1) throws; callers read it only after a
        // request.
        return ranges.get(ranges.size() - 1);
    }

    @Test
    public void addedDownloadIsFetchedCompletelyAndOfferedForInstall() throws Exception {
        DownloadTask task = startDownload();
        DownloadDriver.waitFor("the end", () -> task.getStatus() == 4);
        File file = new File(task.getFolder(), NAME);
        assertArrayEquals(source, Files.readAllBytes(file.toPath()));
        // Once finished, the part file is gone and only the final name remains.
        assertFalse(new File(task.getFolder(), NAME + ".dt").exists());
        assertEquals(source.length, task.getTotalLength());
        // The database record is polled separately, so the test does not assume it is written when
        // the status reaches 4.
        DownloadDriver.waitFor("the database", () -> DownloadManager.engine.isDownloaded(URL));

        // The APK offer is expected to be the first activity the app started.
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadApkDialog.class.getName(), offer.getComponent().getClassName());
        assertEquals(NAME, offer.getBundleExtra("BUNDLE_DOWNLOAD").getString("BUNDLE_DOWNLOAD_FILENAME"));
    }

    @Test
    public void pausedDownloadSurvivesRestartAndResumesWithRange() throws Exception {
        DownloadTask task = startDownload();
        // the downloads screen's pause
        manager.pauseTask(task, true, true, false);
        // The thread ends after its current piece, so joining it first keeps the part length from
        // changing after it is measured.
        DownloadDriver.awaitStop(NAME);
        File part = new File(task.getFolder(), NAME + ".dt");
        long kept = part.length();
        // A length strictly between 0 and the full size shows the pause cut the transfer mid-file.
        assertTrue(kept > 0 && kept < source.length);

        // Destroying the manager and initialising it again acts as a restart; awaitLoaded blocks
        // until tasks are read back, so findTaskByUrl finds the stored one.
        manager.destroy();
        DownloadManager.init(app, true, false);
        manager = DownloadManager.getInstance();
        manager.awaitLoaded();
        DownloadTask reloaded = manager.findTaskByUrl(URL);
        assertEquals(task.getId(), reloaded.getId());
        assertEquals(2, reloaded.getStatus());

        manager.resumeDownload(reloaded, reloaded.getId(), true);
        DownloadDriver.waitFor("the end", () -> reloaded.getStatus() == 4);
        // The resumed request must start at the kept length: with 204800 bytes kept, the header is
        // "bytes=204800-".
        assertEquals("bytes=" + kept + "-", lastRange());
        assertArrayEquals(source, Files.readAllBytes(new File(task.getFolder(), NAME).toPath()));
    }

    @Test
    public void taskStoredAsRunningComesBackPaused() throws Exception {
        DownloadTask task = startDownload();
        // The record must exist before a second reader can load it.
        DownloadDriver.waitFor("the database", () -> manager.queryFileName(URL) != null);
        // what a new process reads while this one still downloads
        DownloadDatabase reader = new DownloadDatabase(app, manager);
        // A second DownloadDatabase opened on the same application reads the same store, as a new
        // process would.
        reader.open();
        List<DownloadTask> loaded = new ArrayList<DownloadTask>();
        // loadAll delivers on the worker's thread, so the next line polls until the list is
        // filled.
        reader.getWorker().loadAll(result -> loaded.addAll(result));
        DownloadDriver.waitFor("the load", () -> !loaded.isEmpty());
        // The worker is shut down and quit so its thread does not outlive the test.
        reader.getWorker().shutdown();
        reader.getWorker().quit();
        // This manager still shows status 1, while the copy loaded from storage shows 2.
        assertEquals(1, task.getStatus());
        assertEquals(task.getId(), loaded.get(0).getId());
        assertEquals(2, loaded.get(0).getStatus());
    }

    @Test
    public void cancelledDownloadIsRemovedWithItsFiles() throws Exception {
        DownloadTask task = startDownload();
        // the downloads screen's delete of a running task
        manager.deleteTask(task, task.getFileName(), true, false, false);
        DownloadDriver.awaitStop(NAME);
        assertNull(manager.findTaskByUrl(URL));
        // The task leaves memory at once, but the database delete is polled.
        DownloadDriver.waitFor("the database", () -> manager.queryFileName(URL) == null);
        assertFalse(new File(task.getFolder(), NAME + ".dt").exists());
        assertFalse(new File(task.getFolder(), NAME).exists());
    }

    @Test
    public void removedCardPausesDownloadsAndWarns() throws Exception {
        DownloadTask task = startDownload();
        // The unmount broadcast is delivered only when the main looper runs, hence the idle before
        // the status check.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, task.getStatus());
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadWarningDialog.class.getName(), warning.getComponent().getClassName());
        // 0 is the default read when the extra is absent, so the test also fails if
        // DOWNLOAD_WARNING_TYPE is missing.
        assertEquals(1, warning.getIntExtra("DOWNLOAD_WARNING_TYPE", 0));
    }

    @Test
    public void networkLossPausesDownloadsAndWifiResumesThem() throws Exception {
        // Wi-Fi is connected before NetworkManager is created, so its first view of the network is
        // connected.
        DownloadDriver.network(true, false);
        NetworkManager.getInstance(app);
        DownloadTask task = startDownload();

        // network() broadcasts the change and idles the looper, so the status can be checked right
        // after.
        DownloadDriver.network(false, false);
        assertEquals(2, task.getStatus());
        DownloadDriver.awaitStop(NAME);
        // The length is read after the thread has stopped, so it matches the offset the resume
        // requests.
        long kept = new File(task.getFolder(), NAME + ".dt").length();

        DownloadDriver.network(true, false);
        assertEquals(1, task.getStatus());
        // The resume runs on a download thread, so the new request's range is polled rather than
        // read once.
        DownloadDriver.waitFor("the resumed request", () -> lastRange().equals("bytes=" + kept + "-"));

        // on mobile data the resumed download waits for the user's yes
        DownloadDriver.network(false, true);
        // Moving to mobile data only pauses the task again and starts DownloadAutoDialog.
        assertEquals(2, task.getStatus());
        assertEquals(DownloadAutoDialog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
