package com.qm.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Exiting while a file downloads asks first: the menu's exit dialog says that downloads
 * are running, and with that dialog turned off, the second back press on the home page asks the
 * same.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitWhileDownloadingTest {
	private static final String NAME = "clip.mp4";

	private static void back(MainController main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The idle lets the toast or dialog raised by the key press appear.
		AppDriver.idle(250);
	}

	@Test
	public void exitAsksWhileDownloading() {
		MainController main = DownloadDriver.openPage();
		DownloadTask task = DownloadDriver.downloading(main, NAME, "video/mp4");
		String tip = main.getString(R.string.exitBrowserWhenDownloadingTip);

		DownloadDriver.tapMenu(main, R.string.setting_content_grid_setting_exit);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals(tip, ((TextView) exit.findViewById(R.id.exit_diglog_title)).getText().toString());
		// "don't ask again", then stay
		((CheckBox) exit.findViewById(R.id.exit_check)).setChecked(true);
		// Cancel keeps the browser open. The checked box turns the exit dialog off for the back
		// presses below.
		exit.findViewById(R.id.exit_diglog_cancel).performClick();
		assertFalse(main.isFinishing());

		// back leaves the page and closes its tab, then asks for a second press
		String again = main.getString(R.string.replace_quitConfirm);
		// The number of presses before the second-press toast depends on the pages and tab back
		// has to leave first. The loop tries up to four times and stops at the toast.
		for (int i = 0; i < 4 && !again.equals(ShadowToast.getTextOfLatestToast()); i++) {
			back(main);
		}
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Even with the menu dialog off, this second press asks the same downloading question,
		// this time as an AlertDialog.
		back(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tip, shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(250);
		// A yes finishes the main screen even though the download is still running.
		assertTrue(main.isFinishing());
	}
}
