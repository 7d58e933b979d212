/*
 * addToHomeScreen loads a page, picks the shortcut item from the add-to popup and follows
 * AddWebPageToShortcut, whose fields are prefilled from the loaded page. It then submits a blank
 * title and then a real one, and reads the last broadcast as the launcher request. share runs the
 * menu's share item on the home page and then on a loaded page, and reads the next started
 * activity each time.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.qm.browser.AppDriver;
import com.qm.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The add-to popup's shortcut item opens AddWebPageToShortcut for the page, which refuses an
 * empty title and sends the launcher's INSTALL_SHORTCUT for an OPENSHORTCUT of the page's URL
 * under the title typed. The menu's share item sends the page's title and URL; the home
 * page refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutAndShareTest {

	@Test
	public void addToHomeScreen() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		AppDriver.finishLoad(AppDriver.webView(main), "http://a.example/", "Page A");
		AppDriver.addToItem(main, R.string.addto_shortcut_text);
		AddWebPageToShortcut dialog = AppDriver.follow(main, AddWebPageToShortcut.class);
		EditText title = (EditText) dialog.findViewById(R.id.EditBookmarkActivity_TitleValue);
		assertEquals("Page A", title.getText().toString());
		assertEquals("http://a.example/", ((EditText) dialog.findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());

		// A title that is only a space is refused like an empty one: a toast shows and the dialog
		// stays open.
		title.setText(" ");
		dialog.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		assertEquals(main.getString(R.string.custom_nav_add_text_title_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		title.setText("My A");
		dialog.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is taken, since others may have been sent earlier in the session.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("My A", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut carries the browser's own action, with the page URL as its data.
		assertEquals("mellario.intent.action.OPENSHORTCUT", shortcut.getAction());
		assertEquals("http://a.example/", shortcut.getDataString());
		// the launcher's tap reaches the browser
		assertEquals(MainController.class.getName(),
				main.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
	}

	@Test
	public void share() {
		MainController main = AppDriver.startMain(null);
		AppDriver.menu(main, 0, 6);
		assertEquals(main.getString(R.string.sharePageTip), ShadowToast.getTextOfLatestToast());
		// Only an ACTION_SEND is ruled out here; if the home page starts some other activity, the
		// check still passes.
		Intent last = shadowOf(main).getNextStartedActivity();
		assertTrue(last == null || !Intent.ACTION_SEND.equals(last.getAction()));

		// A fresh session on a loaded page, so the page has a title and a URL to share.
		main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		AppDriver.finishLoad(AppDriver.webView(main), "http://a.example/", "Page A");
		AppDriver.menu(main, 0, 6);
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Page A", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://a.example/", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
