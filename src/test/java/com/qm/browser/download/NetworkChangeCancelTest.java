package com.qm.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qm.browser.AppDriver;
import com.qm.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The other answer to network changes: "cancel" in DownloadAutoDialog keeps the download paused
 * on mobile data, and Wi-Fi back resumes it where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeCancelTest {

	@Test
	public void cancelKeepsItPausedUntilWifi() throws Exception {
		DownloadTask task = NetworkChangeDownloadTest.pausedOnMobileData();
		// The part is measured after the mobile-data pause, so the Wi-Fi resume has to start from
		// that length.
		long kept = NetworkChangeDownloadTest.keptPart();
		DownloadAutoDialog dialog = DownloadDriver.follow(DownloadAutoDialog.class);
		dialog.findViewById(R.id.autodl_diglog_cancel).performClick();
		assertTrue(dialog.isFinishing());
		// A full second of idling runs anything that cancel posted before the status is checked.
		AppDriver.idle(1000);
		assertEquals(2, task.getStatus());

		DownloadDriver.network(true, false);
		assertEquals(1, task.getStatus());
		NetworkChangeDownloadTest.awaitResumeFrom(kept);
	}
}
