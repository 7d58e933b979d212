package com.qm.browser.uiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/**
 * The title bar opens InputActivity; a typed URL loads normalized in the current tab, the
 * title bar shows it, the bars leave the home mode and the page goes into the history; words load
 * the search engine's URL for them; an empty box loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest {

	@Test
	public void typedUrlLoadsWordsSearchEmptyBoxDoesNothing() throws Exception {
		MainController main = AppDriver.startMain(null);
		// No web view exists before any input, which marks the home page.
		assertNull(AppDriver.webView(main));
		TextView title = (TextView) main.findViewById(R.id.top_title_bar_text_view);
		ImageView go = (ImageView) main.findViewById(R.id.top_title_bar_go_button);
		assertEquals(R.drawable.title_bar_go_btn_bg, shadowOf(go.getDrawable()).getCreatedFromResId());

		AppDriver.typeInTitleBar(main, "127.0.0.1:18080/files/navigation/listpage.html");
		TabWebView web = AppDriver.webView(main);
		String url = "http://127.0.0.1:18080/files/navigation/listpage.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(url, title.getText().toString());
		AppDriver.finishLoad(web, url, "列表页");
		assertEquals("列表页", title.getText().toString());
		assertEquals(R.drawable.title_bar_reload_btn_bg, shadowOf(go.getDrawable()).getCreatedFromResId());
		// Joins any live thread with this name for up to ten seconds so the history row exists
		// before the cursor is read; threads started later are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("History Manager Thread")) {
				t.join(10000);
			}
		}
		Cursor history = BookmarkManager.getHistoryCursor();
		assertTrue(history.moveToFirst());
		// Columns 1 and 2 of the first row hold the title and the URL.
		assertEquals("列表页", history.getString(1));
		assertEquals(url, history.getString(2));
		history.close();

		AppDriver.typeInTitleBar(main, "天气 预报");
		// For the two words, URLEncoder turns each character into percent-encoded UTF-8 bytes and
		// the space into a plus sign.
		assertEquals(ConfigManager.getSearchEngine() + URLEncoder.encode("天气 预报", "UTF-8"),
				shadowOf(web).getLastLoadedUrl());

		// Saved so the empty input can be shown to load nothing new.
		String last = shadowOf(web).getLastLoadedUrl();
		AppDriver.typeInTitleBar(main, "");
		assertEquals(last, shadowOf(web).getLastLoadedUrl());
	}
}
