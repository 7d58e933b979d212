package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The back key goes back in the page, then to the home page; there it closes the extra
 * tab, and with one tab left it asks to exit: ExitDialog while it is enabled, else the "press
 * again" toast, and a second press within 2 s exits.
 */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
	private static final String PAGE = "http://news.example/index.html";
	private static final String NEXT = "http://news.example/sport.html";

	@Test
	public void backGoesBackThenHomeThenAsksToExit() {
		// Starting with a VIEW intent puts the page in a second tab beside the first.
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
		TabWebView page = AppDriver.webView(main);
		// the page's engine keeps the pages of the tab, the second one reached by a link
		shadowOf(page).pushEntryToHistory(PAGE);
		AppDriver.finishLoad(page, PAGE, "News");
		shadowOf(page).pushEntryToHistory(NEXT);
		AppDriver.finishLoad(page, NEXT, "Sport");
		TextView title = (TextView) main.findViewById(R.id.top_title_bar_text_view);
		TextView tabs = (TextView) main.findViewById(R.id.page_number);
		// The blank first tab and the page's tab.
		assertEquals("2", tabs.getText().toString());

		// The first press goes back in the WebView's history, not out of the page.
		back(main);
		assertEquals(PAGE, page.getUrl());
		// Robolectric loads nothing, so the load's end is played through to update the title.
		AppDriver.finishLoad(page, PAGE, "News");
		assertEquals("News", title.getText().toString());

		// With no earlier page, back leaves the page for the home page, and the tab drops its
		// WebView.
		back(main);
		assertNull(AppDriver.webView(main));
		assertEquals(main.getString(R.string.indexPageName), title.getText().toString());
		// On the home page, back closes the extra tab.
		back(main);
		assertEquals("1", tabs.getText().toString());
		// Counted now so that exactly one new dialog can be checked below.
		int dialogs = ShadowDialog.getShownDialogs().size();

		back(main);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(main.getString(R.string.exitBrowserTip),
				((TextView) exit.findViewById(R.id.exit_diglog_title)).getText().toString());
		// Ticking exit_check turns the dialog off for later presses; cancel keeps the browser
		// open.
		exit.findViewById(R.id.exit_check).performClick();
		exit.findViewById(R.id.exit_diglog_cancel).performClick();
		assertFalse(exit.isShowing() || main.isFinishing());

		// With the dialog off, the first press only shows the toast and opens no dialog.
		back(main);
		assertEquals(main.getString(R.string.replace_quitConfirm), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertFalse(main.isFinishing());
		// 250 ms after the first press, well inside the 2 s window, so this press exits.
		back(main);
		assertTrue(main.isFinishing());
	}

	/** Presses and releases the back key, as Android hands it to the activity. */
	private static void back(MainController main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets posted work run; 250 ms keeps two presses well inside the 2 s exit window.
		AppDriver.idle(250);
	}
}
