/*
 * Runs UpdateManager's update check and its request jobs, then waits for their worker threads by
 * name and runs the main looper before asserting. A recording callback logs the check and download
 * steps in order and keeps the alert's message and listener, so a test can answer the alert as a
 * user would. The download ends by starting an activity whose bundle names the file, and
 * assertInstallOffered checks that together with the file's bytes against the served copy. setUp
 * starts the services and instances; tearDown releases them and puts back the statistics switch
 * that one test changes.
 */
package com.qm.browser.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.qm.browser.AppDriver;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.push.PushService;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.stub.StatisticsHandler;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.AppDirs;
import com.qm.browser.utils.DeviceInfo;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The update check against the stand-in's update_server (a newer version is offered,
 * downloaded into the update folder and offered for installation; the same version is not), and
 * each request… call starting its job.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * Local copy of the file the server serves, compared byte for byte with the download.
	 */
	private static final File SERVED = new File("stubs/data/files/update/qmbrowser-1.1.apk");

	/**
	 * Used for the package manager, the record of started activities and services, and the content
	 * resolver.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
		DeviceInfo.getInstance(app);
		// The instances are created with the app before any test calls UpdateManager's static
		// methods; tearDown releases the UpdateManager one.
		UpdateManager.getInstance(app);
	}

	@After
	public void tearDown() {
		UpdateManager.releaseInstance();
		// Restores the switch values that eachRequestStartsItsJob replaces, so the tests do not
		// depend on their order.
		StandInServer.handler(StatisticsHandler.class).setSwitch("111111111111111111", "5");
		StatisticsManager.release();
		AppDriver.releaseServices();
	}

	// the settings screen's side of the check and the download
	private static class Screen implements DownloadCallback {
		/**
		 * Calls may arrive from worker threads, hence the synchronized list.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		String message;
		DialogInterface.OnClickListener listener;

		public void updateAppStartChecking() { calls.add("startChecking"); }
		public void updateAppEndChecking() { calls.add("endChecking"); }
		public void updateAlertDialog(String message, DialogInterface.OnClickListener listener) {
			calls.add("alert");
			this.message = message;
			this.listener = listener;
		}
		public void updateAppStart() { calls.add("start"); }
		/**
		 * Progress is not recorded, so the expected call lists do not depend on how many progress
		 * steps the download reports.
		 */
		public void updateAppProgressChanged(int percent) { }
		public void updateAppEnd() { calls.add("end"); }
		public void updateAppFailed() { calls.add("failed"); }
	}

	/**
	 * Joins each live thread whose name starts with the prefix for up to twenty seconds each, then
	 * idles the main looper so callbacks posted to it run before the assertions.
	 */
	private static void awaitThreads(String prefix) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(prefix)) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertInstallOffered() throws Exception {
		// The downloaded file in the update folder must equal the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(SERVED.toPath()),
				Files.readAllBytes(new File(AppDirs.getUpdateDir(), "qmbrowser-1.1.apk").toPath()));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals("com.qm.browser.download.DownloadApkDialog", dialog.getComponent().getClassName());
		Bundle extras = dialog.getBundleExtra("BUNDLE_DOWNLOAD");
		assertEquals("qmbrowser-1.1.apk", extras.getString("BUNDLE_DOWNLOAD_FILENAME"));
		assertEquals("memory", extras.getString("BUNDLE_DOWNLOAD_PATH"));
	}

	@Test
	public void aNewerVersionIsOfferedAndAcceptingDownloadsItAndOffersInstallation() throws Exception {
		Screen screen = new Screen();
		UpdateManager.checkUpdate(1, screen);
		awaitThreads("UpdateManager");

		assertEquals(Arrays.asList("startChecking", "endChecking", "alert"), screen.calls);
		// The message arrives URL-encoded and is compared after decoding as UTF-8.
		assertEquals("版本1.1：页面加载更快，修复了下载中断的问题。", URLDecoder.decode(screen.message, "UTF-8"));

		// Answering the alert with the positive button starts the download, waited for by its
		// thread's name.
		screen.listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		awaitThreads("Update App Thread");

		assertEquals(Arrays.asList("startChecking", "endChecking", "alert", "start", "end"), screen.calls);
		assertInstallOffered();
	}

	@Test
	public void theSameVersionAnswersNoUpdate() throws Exception {
		// Setting the installed versionCode to 2 makes the server's offer the same version, so
		// only the start and end of checking are logged and no alert is shown.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Screen screen = new Screen();
		UpdateManager.checkUpdate(1, screen);
		awaitThreads("UpdateManager");

		assertEquals(Arrays.asList("startChecking", "endChecking"), screen.calls);
	}

	@Test
	public void eachRequestStartsItsJob() throws Exception {
		// an update download interrupted halfway
		byte[] apk = Files.readAllBytes(SERVED.toPath());
		// Half of the file saved under the .dt name plays an interrupted download; the retry must
		// still end with the whole file, as assertInstallOffered checks.
		Files.write(new File(AppDirs.getUpdateDir(), "qmbrowser-1.1.apk.dt").toPath(), Arrays.copyOf(apk, apk.length / 2));
		// The stored apkDownloadUrl points at the served file.
		ConfigManager.putString("apkDownloadUrl", "http://127.0.0.1:18080/files/update/qmbrowser-1.1.apk");
		// A switch value different from the one tearDown restores, so the later assertion shows
		// the statistics job stored the new value.
		StandInServer.handler(StatisticsHandler.class).setSwitch("110111111111111111", "2");
		// Counted before the requests so that exactly one new session can be checked.
		int issued = StandInServer.sessions().issuedCount();

		UpdateManager.requestSessionRefresh();
		UpdateManager.requestPushPoll();
		UpdateManager.requestPageInfoUpdate();
		UpdateManager.requestDownloadRetry();
		UpdateManager.requestStatistics();
		// Both thread groups are awaited because the download retry runs on its own thread.
		awaitThreads("UpdateManager");
		awaitThreads("Update App Thread");

		assertEquals(issued + 1, StandInServer.sessions().issuedCount());
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/files/home/index.html?from=pageinfo&bid={MOPO_BID}", ConfigManager.getHomeUrl());
		// The jobs leave three rows of data type 2 and two of data type 3.
		assertEquals(3, InputRecordHelper.queryDataType2(app.getContentResolver()).getCount());
		assertEquals(2, InputRecordHelper.queryDataType3(app.getContentResolver()).getCount());
		assertEquals("110111111111111111", ConfigManager.getString(AppConstants.swcKey, null));
		assertInstallOffered();
		// the status bar's entry for the finished download opens the installer on the file
		NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's content intent is the one for the finished download.
		Intent install = shadowOf(shadowOf(bar).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Uri.fromFile(new File(AppDirs.getUpdateDir(), "qmbrowser-1.1.apk")), install.getData());
	}
}
