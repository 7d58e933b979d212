package com.qm.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.utils.AppDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * A page asks to download a video that an installed player can open: the app offers the
 * player first ("play online" hands the link to it), and its "download" opens DownloadDialog with
 * the file's name; OK fetches the file from the stand-in into the downloads folder while the
 * notification shows the progress, and the downloads list shows it in the finished group. A
 * portal page's download starts at once, under the name its header gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFromPageTest {
	private static final String NAME = "clip.mp4";

	@Test
	public void pageDownloadOffersThePlayerThenDownloadsIntoTheList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName player = new ComponentName("com.example.player", "com.example.player.PlayActivity");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(player);
		IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
		videos.addCategory(Intent.CATEGORY_DEFAULT);
		videos.addDataScheme("http");
		videos.addDataType("video/*");
		packages.addIntentFilterForActivity(player, videos);

		MainController main = DownloadDriver.openPage();
		// No Content-Disposition, so the name comes from the URL.
		DownloadDriver.request(main, NAME, null, "video/mp4");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.replace_playonline),
				offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button is "play online", which hands the link to the player.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(250);
		Intent play = DownloadDriver.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals(DownloadDriver.url(NAME), play.getDataString());
		assertEquals("video/mp4", play.getType());

		// asked again, the user downloads it
		DownloadDriver.request(main, NAME, null, "video/mp4");
		// The negative button is "download", which leads to DownloadDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(250);
		DownloadTask task = DownloadDriver.confirm(NAME);
		assertEquals(main.getString(R.string.download_tasks_added), ShadowToast.getTextOfLatestToast());

		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		// The notification is keyed by the task id; this waits until it shows some progress.
		DownloadDriver.waitFor("the progress", () -> {
			Notification shown = notifications.getNotification(task.getId());
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		assertEquals(NAME, notifications.getNotification(task.getId()).extras.getString(Notification.EXTRA_TITLE));
		String complete = main.getString(R.string.DownloadNotification_DownloadComplete);
		// Both must hold: the task has ended and the notification's ticker says complete.
		DownloadDriver.waitFor("the end", () -> task.getStatus() == 4
				&& complete.equals(String.valueOf(notifications.getNotification(task.getId()).tickerText)));
		assertArrayEquals(Files.readAllBytes(DownloadDriver.source(NAME).toPath()),
				Files.readAllBytes(new File(AppDirs.getDownloadsDir(), NAME).toPath()));
		Notification done = notifications.getNotification(task.getId());
		assertEquals(DownloadsListActivity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

		DownloadsListActivity list = DownloadDriver.openList(main);
		ExpandableListView groups = list.getExpandableListView();
		DownloadDriver.tapGroup(groups, 1);
		List<String> shown = DownloadDriver.texts(groups);
		// Group headers carry their counts in full-width parentheses.
		assertEquals(main.getString(R.string.replace_downloading) + "（0）", shown.get(0));
		assertEquals(main.getString(R.string.replace_downloaded) + "（1）", shown.get(1));
		// The finished row shows the name and the size as the list formats it.
		assertTrue(shown.toString(), shown.subList(2, shown.size()).containsAll(List.of(NAME, "1.04M")));

		// a name whose percent sign starts no escape is proposed as it came
		DownloadDriver.request(main, "sample.apk", "attachment; filename=\"100%.apk\"", "application/vnd.android.package-archive");
		TextView proposed = (TextView) DownloadDriver.follow(DownloadDialog.class).findViewById(R.id.dl_diglog_setfilename);
		assertEquals("100%.apk", proposed.getText().toString());
	}

	@Test
	public void aPortalPageDownloadStartsUnderTheNameItsHeaderGives() {
		// On this host the download starts without DownloadDialog, so the task exists right after
		// the request.
		MainController main = DownloadDriver.openPage("http://m.portal.example/");
		// a name whose percent sign starts no escape
		DownloadDriver.request(main, "sample.apk", "attachment; filename=\"100%.apk\"", "application/vnd.android.package-archive");
		assertEquals("100%.apk", DownloadManager.getInstance().findTaskByUrl(DownloadDriver.url("sample.apk")).getFileName());
	}
}
