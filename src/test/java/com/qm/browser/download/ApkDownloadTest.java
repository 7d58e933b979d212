/*
 * Opens the main screen on the download page and requests and confirms sample.apk through
 * DownloadDriver. It waits for the transfer to finish, then builds DownloadApkDialog from the
 * intent the app started and checks its texts and what its OK starts.
 */
package com.qm.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.utils.AppDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A downloaded APK, once finished, offers installation through DownloadApkDialog, whose OK
 * hands the file to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
	/**
	 * The name has to match a file in the server's download folder, because DownloadDriver builds
	 * both the URL and the source path from it.
	 */
	private static final String NAME = "sample.apk";
	/**
	 * Sent as the request's MIME type and expected again on the install intent.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	@Test
	public void finishedApkOffersInstallation() {
		MainController main = DownloadDriver.openPage();
		DownloadTask task = DownloadDriver.downloading(main, NAME, APK);
		// Status 4 is the value every download test waits for as the end.
		DownloadDriver.waitFor("the end", () -> task.getStatus() == 4);
		// Started intents are read until one carries a BUNDLE_DOWNLOAD bundle naming this file;
		// the null check passes intents that have no such bundle.
		Intent offer = DownloadDriver.started(i -> {
			Bundle download = i.getBundleExtra("BUNDLE_DOWNLOAD");
			return download != null && NAME.equals(download.getString("BUNDLE_DOWNLOAD_FILENAME"));
		});
		DownloadApkDialog dialog = Robolectric.buildActivity(DownloadApkDialog.class, offer).setup().get();
		assertEquals(main.getString(R.string.download_apk_toast_title),
				((TextView) dialog.findViewById(R.id.common_dialog_title)).getText().toString());
		// The message is the file name followed directly by the resource text, with no separator.
		assertEquals(NAME + main.getString(R.string.download_apk_toast_message),
				((TextView) dialog.findViewById(R.id.common_dialog_message)).getText().toString());
		dialog.findViewById(R.id.common_dialog_ok).performClick();
		assertTrue(dialog.isFinishing());
		Intent install = DownloadDriver.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		// The data is a file URI for the name inside the downloads folder, for example the
		// downloads folder plus /sample.apk.
		assertEquals(Uri.fromFile(new File(AppDirs.getDownloadsDir(), NAME)), install.getData());
		assertEquals(APK, install.getType());
	}
}
