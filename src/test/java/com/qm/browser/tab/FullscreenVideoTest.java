/*
 * Feeds a custom view to the web view's chrome client the way a page going full screen does, then
 * hides it, and checks which of the two is shown each time.
 */
package com.qm.browser.tab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;

import com.qm.browser.AppDriver;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page's video shown full screen covers the window until the page hides it again. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoTest {

	@Test
	public void videoCoversTheWindowUntilHidden() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example/")));
		TabWebView web = AppDriver.webView(main);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		View video = new View(main);
		// A one-element array lets the callback lambda set a flag that the test reads later.
		boolean[] hidden = { false };
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		AppDriver.idle(250);
		assertTrue(video.isShown());
		assertFalse(web.isShown());

		chrome.onHideCustomView();
		AppDriver.idle(250);
		// onHideCustomView must invoke the callback given at show time; isShown also accounts for
		// hidden ancestors, so these checks hold however the app hides the views.
		assertTrue(hidden[0]);
		assertFalse(video.isShown());
		assertTrue(web.isShown());
	}
}
