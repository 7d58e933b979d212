/*
 * Starts a clip download and opens the list, then fakes a removed card by setting the storage
 * state and broadcasting the media-removed intent. After an idle, the task's status must read 2,
 * and the row's button must offer continue. The warning dialog that follows must carry the
 * card-unavailable text and close on its ok button.
 */
package com.qm.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The card is removed while a file downloads: the download pauses (the list offers to
 * continue it) and DownloadWarningDialog says why.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRemovedTest {
	private static final String NAME = "clip.mp4";

	@Test
	public void removedCardPausesTheDownloadAndWarns() {
		MainController main = DownloadDriver.openPage();
		DownloadTask task = DownloadDriver.downloading(main, NAME, "video/mp4");
		DownloadsListActivity list = DownloadDriver.openList(main);

		// The state is set before the broadcast so that any check of external storage made while
		// handling it already sees the card as gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		AppDriver.idle(250);
		assertEquals(2, task.getStatus());
		assertEquals(main.getString(R.string.Commons_Continue), ((TextView) DownloadDriver
				.row(list.getExpandableListView(), NAME).findViewById(R.id.operate_text)).getText().toString());
		DownloadWarningDialog warning = DownloadDriver.follow(DownloadWarningDialog.class);
		assertEquals(main.getString(R.string.download_warning_sdcard_not_available),
				((TextView) warning.findViewById(R.id.download_warning_diglog_textcontent)).getText().toString());
		warning.findViewById(R.id.download_warning_diglog_ok).performClick();
		assertTrue(warning.isFinishing());
	}
}
