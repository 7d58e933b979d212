/*
 * Walks the home page and user-agent screens through several openings in a row, and each new
 * screen reads the value the previous one saved in ConfigManager, so the steps must stay in this
 * order. open builds each screen as a fresh activity from the main screen's context, spinner and
 * field read the layout both screens share, and choose changes the spinner and idles so the screen
 * can react before the next check.
 */
package com.qm.browser.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.MainController;
import com.qm.browser.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home page and user-agent screens (started as a device would: nothing in the app
 * starts them) show the saved choice; a preset or a typed custom value and OK save it, cancel
 * keeps the old one.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

	private static <T extends Activity> T open(MainController main, Class<T> type) {
		T screen = Robolectric.buildActivity(type, new Intent(main, type)).setup().get();
		AppDriver.idle(250);
		return screen;
	}

	private static Spinner spinner(Activity screen) {
		return (Spinner) screen.findViewById(R.id.spinner_preference_spinner);
	}

	private static EditText field(Activity screen) {
		return (EditText) screen.findViewById(R.id.spinner_preference_edit);
	}

	private static void choose(Activity screen, int position) {
		spinner(screen).setSelection(position);
		// Spinner selection reaches its listener through the main looper, so the idle lets the
		// field update before it is read.
		AppDriver.idle(250);
	}

	@Test
	public void theSavedChoiceShowsAndOkSavesTheNewOne() {
		MainController main = AppDriver.startMain(null);
		// Saved before the screen opens, so the screen must show position 2 (the custom entry)
		// with this text in the field.
		ConfigManager.setGeneralHomePage("http://saved.example/");
		HomepagePreferenceActivity home = open(main, HomepagePreferenceActivity.class);
		assertEquals(2, spinner(home).getSelectedItemPosition());
		assertEquals("http://saved.example/", field(home).getText().toString());
		choose(home, 1);
		assertEquals("about:blank", field(home).getText().toString());
		assertFalse(field(home).isEnabled());
		home.findViewById(R.id.spinner_preference_ok).performClick();
		assertEquals("about:blank", ConfigManager.getGeneralHomePage(null));

		home = open(main, HomepagePreferenceActivity.class);
		assertEquals(1, spinner(home).getSelectedItemPosition());
		choose(home, 2);
		assertTrue(field(home).isEnabled() && field(home).getText().length() == 0);
		field(home).setText("http://home.example/");
		// Cancel finishes the screen without saving, so the typed address is dropped and
		// about:blank stays.
		home.findViewById(R.id.spinner_preference_cancel).performClick();
		assertTrue(home.isFinishing());
		assertEquals("about:blank", ConfigManager.getGeneralHomePage(null));

		UserAgentPreferenceActivity agent = open(main, UserAgentPreferenceActivity.class);
		assertEquals(0, spinner(agent).getSelectedItemPosition());
		choose(agent, 1);
		agent.findViewById(R.id.spinner_preference_ok).performClick();
		// The preset at position 1 saves the app's own user agent under the BrowserUserAgent key;
		// because the call passes null, a match cannot come from that argument.
		assertEquals(AppConstants.userAgent, ConfigManager.getString("BrowserUserAgent", null));

		agent = open(main, UserAgentPreferenceActivity.class);
		assertEquals(1, spinner(agent).getSelectedItemPosition());
		choose(agent, 2);
		field(agent).setText("Agent/1.0");
		agent.findViewById(R.id.spinner_preference_ok).performClick();
		assertEquals("Agent/1.0", ConfigManager.getString("BrowserUserAgent", null));
	}
}
