/*
 * Opens settings from the main menu, clicks the about row, and checks the version text. Then each
 * clickable span in the privacy text is clicked in order, and the started intent is built into a
 * PrivacyActivity whose content must equal the matching document's HTML rendered as plain text.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.systemsetting.SystemSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings → about shows the version name; its two links open the user agreement and the
 * privacy policy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class AboutTest {

	@Test
	public void aboutShowsTheVersionAndOpensBothDocuments() {
		AppDriver.upToDate();
		MainController main = AppDriver.startMain(null);
		AppDriver.menu(main, 1, 0);
		SystemSettingActivity settings = AppDriver.follow(main, SystemSettingActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.system_setting_listview);
		AppDriver.idle(250);
		// The about row sits at position 16. The tall-screen qualifier on the class lets the list
		// lay out that many rows, and the idle above lets layout finish, so the child at 16
		// exists.
		list.performItemClick(list.getChildAt(16), 16, 0);
		AboutUs about = AppDriver.follow(settings, AboutUs.class);
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.tv_about_us_content)).getText().toString());

		TextView text = (TextView) about.findViewById(R.id.priva_cc);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		String[] documents = { about.getString(R.string.user_agreement), about.getString(R.string.privacy_policy) };
		for (int i = 0; i < 2; i++) {
			links[i].onClick(text);
			Intent intent = shadowOf(about).getNextStartedActivity();
			PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
			// The document strings hold HTML, so the expected text is rendered the same way before
			// it is compared.
			assertEquals(Html.fromHtml(documents[i]).toString(),
					((TextView) privacy.findViewById(R.id.content)).getText().toString());
		}
	}
}
