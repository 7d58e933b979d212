/*
 * Checks which address-bar text UrlUtils treats as a URL and how it normalizes it, all before
 * ConfigManager is set up. Only then does it initialize the config and check the search URL built
 * for plain text.
 */
package com.qm.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qm.browser.config.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the address bar takes for a URL, and the search URL for other text. */
@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

	@After
	public void tearDown() {
		ConfigManager.release();
	}

	@Test
	public void urlsAreNormalizedAndOtherTextIsSearched() {
		// The spaces around the text do not stop it from being treated as a URL.
		assertTrue(UrlUtils.isUrl(" www.example.com/a?b=c "));
		assertTrue(UrlUtils.isUrl("192.168.0.1:8080"));
		assertTrue(UrlUtils.isUrl("about:start"));
		assertFalse(UrlUtils.isUrl("hello world"));
		assertFalse(UrlUtils.isUrl("@#@newtab@#@"));

		assertEquals("http://www.example.com/a", UrlUtils.normalize(" www.example.com/a "));
		assertEquals("https://example.com", UrlUtils.normalizeUrl("https://example.com"));
		assertEquals("about:start", UrlUtils.normalize("about:start"));

		Context app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		ConfigManager.initialize(app);
		// The text is form-encoded: non-ASCII characters become UTF-8 percent escapes, the space
		// becomes "+" and "&" becomes %26. The result is then put after the search prefix.
		assertEquals("https://www.baidu.com/s?wd=%E6%B5%8F%E8%A7%88+a%26b", UrlUtils.resolve(app, "浏览 a&b"));
	}
}
