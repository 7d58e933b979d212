/*
 * Points the tab's WebView hit test at an image URL on the test server and picks the
 * image-download entry from its context menu. It then confirms the dialog and checks that the
 * saved file is byte-for-byte the source file.
 */
package com.qm.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;
import com.qm.browser.utils.AppDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/**
 * "download image" from the context menu of an image in a page opens the same
 * DownloadDialog, and OK downloads the image into the downloads folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageTest {
	private static final String NAME = "photo.jpg";

	@Test
	public void imageFromTheContextMenuIsDownloaded() throws Exception {
		MainController main = DownloadDriver.openPage();
		TabWebView web = AppDriver.webView(main);
		// The hit-test result stands in for a long press on an image: IMAGE_TYPE with the file's
		// URL as extra.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
				DownloadDriver.url(NAME)));
		// The entry is matched by its localized title from the resources, so the test does not
		// depend on the menu's order.
		DownloadDriver.pick(web, main.getString(R.string.Main_MenuDownloadImage));
		// confirm fails unless the dialog proposes photo.jpg, the last segment of the requested
		// URL.
		DownloadTask task = DownloadDriver.confirm(NAME);
		DownloadDriver.waitFor("the end", () -> task.getStatus() == 4);
		assertArrayEquals(Files.readAllBytes(DownloadDriver.source(NAME).toPath()),
				Files.readAllBytes(new File(AppDirs.getDownloadsDir(), NAME).toPath()));
	}
}
