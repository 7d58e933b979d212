/*
 * Drives one main page through two downloads: a photo that finishes, and a clip that is still
 * running when the downloads list opens. The clip's row button pauses it, which leaves a partial
 * file, and a second tap resumes it with a range request from that file's length until its bytes
 * match the source. The finished group then serves the detail dialog, the open button's view
 * intent, and deletion through the confirm dialog's check box. At each stage the group headers are
 * checked as a label plus a count in full-width parentheses.
 */
package com.qm.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.DownloadPacing;
import com.qm.browser.utils.AppDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The downloads list (menu → download): its running and finished groups; pausing a running
 * download and continuing it where it stopped; the detail dialog; opening a finished file with its
 * app; deleting finished ones without and with their files (the confirm dialog's check box).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
	private static final String CLIP = "clip.mp4";
	private static final String PHOTO = "photo.jpg";

	/**
	 * Label of the clip row's operate button, which flips between the pause and continue strings
	 * as the row's state changes.
	 */
	private static String operation(ExpandableListView groups) {
		return ((TextView) DownloadDriver.row(groups, CLIP).findViewById(R.id.operate_text)).getText().toString();
	}

	// deletes the finished file through its menu, with the dialog's box as given
	private static void delete(ExpandableListView groups, String name, boolean withFile) {
		// The check box found in the confirm dialog's window decides whether the file on disk goes
		// too. The idle lets the deletion and the list refresh finish before the caller checks the
		// folder.
		DownloadDriver.pick(DownloadDriver.row(groups, name), groups.getContext().getString(R.string.DownloadListActivity_Delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox box = AppDriver.find(confirm.getWindow().getDecorView(), CheckBox.class);
		box.setChecked(withFile);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(250);
	}

	@Test
	public void pauseContinueDetailOpenAndDelete() throws Exception {
		MainController main = DownloadDriver.openPage();
		DownloadDriver.request(main, PHOTO, "attachment; filename=\"" + PHOTO + "\"", "image/jpeg");
		DownloadTask photo = DownloadDriver.confirm(PHOTO);
		DownloadTask clip = DownloadDriver.downloading(main, CLIP, "video/mp4");
		// The photo's status must reach 4 before the list opens, so only the clip counts in the
		// running group, which gives the （1） checked below.
		DownloadDriver.waitFor("the photo", () -> photo.getStatus() == 4);

		DownloadsListActivity list = DownloadDriver.openList(main);
		ExpandableListView groups = list.getExpandableListView();
		assertEquals(main.getString(R.string.replace_downloading) + "（1）", DownloadDriver.texts(groups).get(0));
		assertEquals(main.getString(R.string.replace_pause), operation(groups));
		DownloadDriver.row(groups, CLIP).findViewById(R.id.operate).performClick();
		AppDriver.idle(250);
		assertEquals(main.getString(R.string.Commons_Continue), operation(groups));
		DownloadDriver.awaitStop(CLIP);
		File folder = AppDirs.getDownloadsDir();
		// The paused clip keeps its part in a file named with a .dt suffix. That length must be
		// above zero and below the source's, showing that the pause cut the transfer midway.
		long kept = new File(folder, CLIP + ".dt").length();
		assertTrue(kept > 0 && kept < DownloadDriver.source(CLIP).length());

		DownloadDriver.row(groups, CLIP).findViewById(R.id.operate).performClick();
		String finished = main.getString(R.string.replace_downloaded) + "（2）";
		// Continuing runs to the end, after which the finished header counts both the photo and
		// the clip.
		DownloadDriver.waitFor("the end", () -> DownloadDriver.texts(groups).contains(finished));
		List<String> ranges = DownloadPacing.ranges();
		// The last request sent must ask for a range starting at the kept length, so the download
		// resumed rather than restarted; for example, kept 400000 gives bytes=400000-. The byte
		// comparison then shows that the joined file is whole.
		assertEquals("bytes=" + kept + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(Files.readAllBytes(DownloadDriver.source(CLIP).toPath()),
				Files.readAllBytes(new File(folder, CLIP).toPath()));

		// Group 1 is the finished group, tapped so that its rows can be reached.
		DownloadDriver.tapGroup(groups, 1);
		assertEquals(finished, DownloadDriver.texts(groups).get(1));
		DownloadDriver.pick(DownloadDriver.row(groups, CLIP), main.getString(R.string.DownloadListActivity_Detail));
		List<String> detail = DownloadDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertTrue(detail.toString(), detail.containsAll(List.of(CLIP, "1.04M",
				new File(folder, CLIP).getAbsolutePath(), DownloadDriver.url(CLIP))));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();

		// A finished row's setup button reads as open and starts a view intent for the file, typed
		// with a video wildcard for the mp4.
		View open = DownloadDriver.row(groups, CLIP).findViewById(R.id.setup);
		assertEquals(main.getString(R.string.Main_MenuOpen), ((TextView) open.findViewById(R.id.setup_text)).getText());
		open.performClick();
		Intent view = DownloadDriver.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals(Uri.fromFile(new File(folder, CLIP)), view.getData());
		assertEquals("video/*", view.getType());

		// Deleting the photo with the box clear keeps its file, while deleting the clip with the
		// box ticked removes it, and the finished header drops to （0）.
		delete(groups, PHOTO, false);
		assertTrue(new File(folder, PHOTO).exists());
		delete(groups, CLIP, true);
		assertFalse(new File(folder, CLIP).exists());
		assertEquals(main.getString(R.string.replace_downloaded) + "（0）", DownloadDriver.texts(groups).get(1));
	}
}
