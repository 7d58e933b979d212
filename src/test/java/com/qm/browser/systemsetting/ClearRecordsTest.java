/*
 * Drives one clear-records pass end to end: it leaves records of several kinds, opens the settings
 * screen, changes two ticks in the clear dialog and presses OK, then waits for the cleared toast
 * and checks each store. The openSettings and tap helpers come from SettingsScreenTest, so the row
 * index 6 depends on that screen's list.
 */
package com.qm.browser.systemsetting;

import static com.qm.browser.systemsetting.SettingsScreenTest.openSettings;
import static com.qm.browser.systemsetting.SettingsScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.ListView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.main.CustomCacheManager;
import com.qm.browser.main.HttpResponseInfo;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebViewDatabase;

/**
 * Clear records (settings screen) clears the kinds ticked in its dialog (form data, web
 * cache, cookies, bookmarks, typed input, history) and keeps the others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class ClearRecordsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void clearRecordsClearsTheTickedKindsAndKeepsTheOthers() throws Exception {
		String url = "http://127.0.0.1:18080/files/a.html";
		AppDriver.upToDate();
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		AppDriver.finishLoad(AppDriver.webView(main), url, "A");
		BookmarkManager.addBookmark("B", "http://b.example/");
		InputRecordHelper.addRecord(app.getContentResolver(), "typed", "http://typed.example/", 1);
		CookieManager.getInstance().setCookie(url, "a=1");
		CustomCacheManager.CacheResult cached = CustomCacheManager.createCacheFile(url, 200, new HttpResponseInfo(),
				"text/html", 0, false);
		// The entry gets a 10-byte body and a matching contentLength before it is saved under the
		// page url, so getCacheFile can find it until the clear removes it; the null check below
		// then shows the cache was cleared.
		cached.outputStream.write(new byte[10]);
		cached.contentLength = 10;
		CustomCacheManager.saveCacheFile(url, 0, cached);
		AppDriver.idle(500);
		// One history row must exist before the clear, otherwise the zero asserted at the end
		// would not show that anything was removed.
		assertEquals(1, AppDriver.count(BookmarkManager.getHistoryCursor()));

		ListView list = (ListView) openSettings(main).findViewById(R.id.system_setting_listview);
		// Row 6 of the settings list opens the clear-records dialog, which getLatestDialog picks
		// up on the next line.
		tap(list, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.clear_record_gridview);
		// ticked at first: form data, cookies, typed input, history; the user ticks the cache and
		// unticks the cookies
		choices.performItemClick(null, 1, 1);
		choices.performItemClick(null, 2, 2);
		dialog.findViewById(R.id.clear_record_ok).performClick();
		// Waits in 250 ms steps, at most 40 of them (10 s), until the toast reads the
		// cleared-records text; if it never does, the assert below fails and shows the last toast.
		for (int i = 0; i < 40 && !app.getString(R.string.Commons_ClearedRecords).equals(ShadowToast.getTextOfLatestToast()); i++) {
			AppDriver.idle(250);
		}
		assertEquals(app.getString(R.string.Commons_ClearedRecords), ShadowToast.getTextOfLatestToast());

		// Robolectric's WebViewDatabase shadow records whether clearFormData was called, and that
		// call is what this checks.
		assertTrue(((ShadowWebViewDatabase) Shadow.extract(WebViewDatabase.getInstance(app))).wasClearFormDataCalled());
		assertNull(CustomCacheManager.getCacheFile(url, null));
		// Cookies were unticked, so the cookie set above must still be there, as must the single
		// bookmark.
		assertEquals("a=1", CookieManager.getInstance().getCookie(url));
		assertEquals(1, AppDriver.count(BookmarkManager.getBookmarksCursor(2)));
		assertEquals(0, AppDriver.count(InputRecordHelper.queryDataType1(app.getContentResolver())));
		assertEquals(0, AppDriver.count(BookmarkManager.getHistoryCursor()));
	}

}
