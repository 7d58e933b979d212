/*
 * Walks EntryActivity through two launches in one test: the first is declined after both links in
 * the privacy text are followed, and the second is accepted. Each link is found as a ClickableSpan
 * in the dialog's text and fired directly. The activity that link starts is built from its intent,
 * and its text is compared with the HTML resource rendered as plain text. After acceptance the
 * main looper is advanced by hand so the splash timer fires, and the intent EntryActivity started
 * is used to build MainController.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A first launch shows the privacy dialog; its two links open their documents, "decline"
 * closes the app, and "accept" shows the splash and then MainController with the navigation home
 * page, the title bar and the bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void privacyDialogThenSplashThenHomePage() throws Exception {
		StandInServer.start();
		EntryActivity declined = Robolectric.buildActivity(EntryActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = (TextView) dialog.findViewById(R.id.pri_con);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		// The order must match the spans: links[0] opens the user agreement and links[1] the
		// privacy policy.
		String[] documents = { declined.getString(R.string.user_agreement), declined.getString(R.string.privacy_policy) };
		for (int i = 0; i < 2; i++) {
			links[i].onClick(text);
			Intent intent = shadowOf(declined).getNextStartedActivity();
			PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
			// Html.fromHtml(...).toString() drops the markup, so only the visible text is
			// compared.
			assertEquals(Html.fromHtml(documents[i]).toString(),
					((TextView) privacy.findViewById(R.id.content)).getText().toString());
		}
		dialog.findViewById(R.id.btn_cl).performClick();
		assertTrue(declined.isFinishing());

		// declining stored nothing: the next launch asks again
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_tr).performClick();
		// On accept, the dialog closes and the countdown view shows at once.
		assertTrue(!dialog.isShowing() && entry.findViewById(R.id.tv_Count_Down).isShown());
		// Five seconds of looper time let the countdown run to its end without waiting in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(entry.isFinishing());
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(MainController.class.getName(), next.getComponent().getClassName());

		MainController main = Robolectric.buildActivity(MainController.class, next).setup().get();
		// One more second of looper time lets MainController's posted start-up work run before its
		// views are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the logo start page (feature 2) marks the session's start
		assertTrue(ConfigManager.getLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0) > 0);
		assertTrue(main.findViewById(R.id.top_title_bar).isShown());
		assertEquals(main.getString(R.string.indexPageName),
				((TextView) main.findViewById(R.id.top_title_bar_text_view)).getText().toString());
		assertTrue(main.findViewById(R.id.bottom_menu_bar).isShown());
		GridView grid = (GridView) main.findViewById(R.id.navgridview);
		assertTrue(grid.isShown() && grid.getAdapter().getCount() > 0);
	}
}
