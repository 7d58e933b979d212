package com.qm.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.DownloadPacing;
import com.qm.browser.utils.AppDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Network changes while a file downloads on Wi-Fi: losing the network pauses it and Wi-Fi
 * back resumes it where it stopped; Wi-Fi lost with mobile data up pauses it again and
 * DownloadAutoDialog asks whether to go on over mobile data, where "continue" resumes it
 * (NetworkChangeCancelTest: "cancel").
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeDownloadTest {
	/**
	 * NetworkChangeCancelTest drives this same download through the helpers below.
	 */
	static final String NAME = "clip.mp4";

	/** Waits until the transfer has stopped; the length of the part it kept. */
	static long keptPart() throws InterruptedException {
		DownloadDriver.awaitStop(NAME);
		// The part stays under the name plus ".dt" in the downloads folder until the task
		// finishes.
		long kept = new File(AppDirs.getDownloadsDir(), NAME + ".dt").length();
		// A length of 0 would make the later range "bytes=0-", which cannot be told apart from a
		// fresh start.
		assertTrue(kept > 0);
		return kept;
	}

	/** Waits for the request that resumes the download after the part kept. */
	static void awaitResumeFrom(long kept) {
		DownloadDriver.waitFor("the resumed request", () -> {
			List<String> ranges = DownloadPacing.ranges();
			// Only the latest request counts, and the list is never empty here because the
			// download has already begun.
			return ranges.get(ranges.size() - 1).equals("bytes=" + kept + "-");
		});
	}

	/** Downloads on Wi-Fi, loses the network, gets Wi-Fi back, then moves to mobile data. */
	static DownloadTask pausedOnMobileData() throws InterruptedException {
		// Wi-Fi is up before the page opens, so the download starts on Wi-Fi.
		DownloadDriver.network(true, false);
		MainController main = DownloadDriver.openPage();
		DownloadTask task = DownloadDriver.downloading(main, NAME, "video/mp4");

		DownloadDriver.network(false, false);
		// The status becomes paused (2) during the network change itself.
		assertEquals(2, task.getStatus());
		long kept = keptPart();
		DownloadDriver.network(true, false);
		assertEquals(1, task.getStatus());
		awaitResumeFrom(kept);

		// Losing Wi-Fi while mobile data is up pauses the task again and raises
		// DownloadAutoDialog.
		DownloadDriver.network(false, true);
		assertEquals(2, task.getStatus());
		return task;
	}

	@Test
	public void mobileDataAsksAndContinueResumes() throws Exception {
		DownloadTask task = pausedOnMobileData();
		// The part is measured after this second pause, and "continue" has to resume from it.
		long kept = keptPart();
		DownloadAutoDialog dialog = DownloadDriver.follow(DownloadAutoDialog.class);
		assertTrue(DownloadDriver.texts(dialog.getWindow().getDecorView())
				.contains("当前使用移动网络，继续下载将消耗流量，是否继续下载？"));
		dialog.findViewById(R.id.autodl_diglog_ok).performClick();
		assertTrue(dialog.isFinishing());
		// "continue" sets the task running at once, even on mobile data.
		assertEquals(1, task.getStatus());
		awaitResumeFrom(kept);
	}
}
