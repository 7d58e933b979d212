/*
 * Drives two browser sessions with shared helpers. browse starts MainController on a.example and
 * types a second URL on InputActivity, then hands InputActivity's result back to the main screen
 * by hand. It also sets one session cookie and one with an expiry. exit sets the exit dialog's box
 * through the menu's exit item and confirms. urls reads history and typed input back through
 * cursors, and the test checks the saved tab and the cookies. The second session's checks depend
 * on the first session having run earlier in the same test.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Exiting through the exit dialog with "clear history on exit" checked clears the history,
 * the input typed in this session, the saved tabs and the session cookies; unchecked, all stay.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearOnExitTest {

	/** Visits a.example, then types url on the input screen and lets it load. */
	static MainController browse(String url) {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		TabWebView page = AppDriver.webView(main);
		AppDriver.finishLoad(page, "http://a.example/", "Page A");
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		InputActivity input = AppDriver.follow(main, InputActivity.class);
		((EditText) input.findViewById(R.id.input_edittext)).setText(url);
		input.findViewById(R.id.input_imagebutton).performClick();
		// Robolectric does not route an activity result back by itself, so the input screen's
		// request intent, result code and result data are delivered to MainController here.
		shadowOf(main).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		AppDriver.finishLoad(page, url, "Typed");
		// Without an Expires attribute this is a session cookie; the next cookie's expiry lies far
		// ahead, so only the first one is a candidate for clearing.
		CookieManager.getInstance().setCookie(url, "session=1");
		CookieManager.getInstance().setCookie(url, "kept=2; Expires=Thu, 01 Jan 2099 00:00:00 GMT");
		return main;
	}

	/** Menu, exit: the exit dialog's box set to clear, then OK. */
	static void exit(MainController main, boolean clear) {
		AppDriver.menu(main, 0, 7);
		Dialog dialog = ShadowDialog.getLatestDialog();
		CheckBox box = (CheckBox) dialog.findViewById(R.id.exit_clear_check);
		// The box is clicked only when its state differs from the wanted one, so the helper works
		// whatever default the dialog shows; an unconditional click would flip a box that is
		// already right.
		if (box.isChecked() != clear) {
			box.performClick();
		}
		dialog.findViewById(R.id.exit_diglog_ok).performClick();
		AppDriver.idle(500);
		assertTrue(main.isFinishing());
	}

	static List<String> urls(Cursor c) {
		List<String> urls = new ArrayList<String>();
		// The cursor starts before its first row, and it is closed here so callers can pass a
		// fresh query inline.
		while (c.moveToNext()) {
			urls.add(c.getString(c.getColumnIndexOrThrow("url")));
		}
		c.close();
		return urls;
	}

	@Test
	public void checkedClearsUncheckedKeeps() {
		MainController main = browse("http://c.example/");
		exit(main, false);
		// With clearing unchecked, two history rows stay: a.example and the typed c.example.
		assertEquals(2, urls(BookmarkManager.getHistoryCursor()).size());
		assertEquals(List.of("http://c.example/"), urls(InputRecordHelper.queryDataType1(main.getContentResolver())));
		assertEquals("http://c.example/", ConfigManager.getTabUrl(1, null));
		assertEquals("session=1; kept=2", CookieManager.getInstance().getCookie("http://c.example/"));

		main = browse("http://d.example/");
		exit(main, true);
		// With clearing checked, the history is empty, although this session also visited two
		// pages.
		assertEquals(0, urls(BookmarkManager.getHistoryCursor()).size());
		// the last session's typed input stays
		assertEquals(List.of("http://c.example/"), urls(InputRecordHelper.queryDataType1(main.getContentResolver())));
		assertEquals(0, ConfigManager.getTabCount(-1));
		assertEquals(null, ConfigManager.getTabUrl(1, null));
		// Only the cookie with an expiry survives; the session cookie is removed.
		assertEquals("kept=2", CookieManager.getInstance().getCookie("http://d.example/"));
	}
}
