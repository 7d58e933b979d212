package com.qm.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qm.browser.AppDriver;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Links in a page to other apps (tel:, sms: with body=, mailto:, market://, wtai://wp/mc;)
 * start the matching intent through MainController.shouldOverrideUrlLoading; an http link stays
 * in the tab's WebView, and one with an encoded macro loads with it filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
	private static final String PAGE = "http://news.example/index.html";

	@Test
	public void linksToOtherAppsStartTheirIntents() {
		// A VIEW intent opens the page in its own tab, so webView(main) has a WebView to test.
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
		TabWebView page = AppDriver.webView(main);
		AppDriver.finishLoad(page, PAGE, "News");
		// Calls go straight to the client the browser installed, as the WebView would make them on
		// a link tap.
		WebViewClient client = shadowOf(page).getWebViewClient();

		// true means the browser took the URL itself and the WebView loads nothing.
		assertTrue(client.shouldOverrideUrlLoading(page, "tel:10086"));
		assertView("tel:10086", AppDriver.nextStarted(main));
		// The wtai call form becomes a tel: VIEW of the number after the semicolon.
		assertTrue(client.shouldOverrideUrlLoading(page, "wtai://wp/mc;10010"));
		assertView("tel:10010", AppDriver.nextStarted(main));
		assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=com.example"));
		Intent market = AppDriver.nextStarted(main);
		assertView("market://details?id=com.example", market);
		// The market link must carry the BROWSABLE category as well as the VIEW action.
		assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));

		// sms: is not passed on as a URI: the number goes to "address", body= to "sms_body", and
		// the type is the mms-sms one.
		assertTrue(client.shouldOverrideUrlLoading(page, "sms:10086?body=hello"));
		Intent sms = AppDriver.nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("10086", sms.getStringExtra("address"));
		assertEquals("hello", sms.getStringExtra("sms_body"));

		// the WebView reports a tapped mailto: link as an e-mail hit
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EMAIL_TYPE, "me@news.example"));
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:me@news.example"));
		assertView("mailto:me@news.example", AppDriver.nextStarted(main));

		// A plain anchor hit on an http link returns false, so the WebView loads it itself and no
		// intent starts.
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE + "?p=2"));
		assertFalse(client.shouldOverrideUrlLoading(page, PAGE + "?p=2"));
		assertNull(AppDriver.nextStarted(main));
		// a link with an encoded macro is loaded once, with the macro filled in
		assertTrue(client.shouldOverrideUrlLoading(page, PAGE + "?c={MOPO_CID_E}"));
		assertFalse(shadowOf(page).getLastLoadedUrl().contains("{"));
	}

	/**
	 * An ACTION_VIEW intent whose data is exactly uri.
	 */
	private static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}
}
