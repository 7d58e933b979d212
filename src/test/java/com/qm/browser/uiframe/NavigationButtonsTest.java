package com.qm.browser.uiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.DeviceWebView;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The bottom bar's back and forward move through the tab's history and back from the first
 * page shows the home page; stop (title bar and bottom bar) stops the load and the bars leave the
 * loading state; the title bar's reload reloads; home shows the navigation home page.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationButtonsTest {

	private static final String A = "http://127.0.0.1:18080/files/a.html";
	private static final String B = "http://127.0.0.1:18080/files/b.html";

	// the page starts loading and the engine reports it half done
	private static void startLoad(TabWebView web, String url) {
		DeviceWebView shadow = Shadow.extract(web);
		shadow.getWebViewClient().onPageStarted(web, url, null);
		// At 50% the bars switch to their loading state, with stop icons on the go and forward
		// buttons.
		shadow.getWebChromeClient().onProgressChanged(web, 50);
	}

	private static int icon(MainController main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void backForwardStopRefreshHome() {
		MainController main = AppDriver.startMain(null);
		TextView title = (TextView) main.findViewById(R.id.top_title_bar_text_view);
		String home = title.getText().toString();
		AppDriver.typeInTitleBar(main, A);
		TabWebView web = AppDriver.webView(main);
		DeviceWebView shadow = Shadow.extract(web);
		// The shadow's history holds only the entries pushed here, so back and forward have
		// exactly A and B to move between.
		shadow.pushEntryToHistory(A);
		AppDriver.finishLoad(web, A, "A");
		AppDriver.typeInTitleBar(main, B);
		shadow.pushEntryToHistory(B);
		AppDriver.finishLoad(web, B, "B");
		// At the end of the history, forward shows its disabled icon.
		assertEquals(R.drawable.ic_btn_next_disable, icon(main, R.id.forward_button));

		main.findViewById(R.id.back_button).performClick();
		assertEquals(A, web.getUrl());
		// After going back, forward is enabled again.
		assertEquals(R.drawable.tool_bar_next_btn_bg, icon(main, R.id.forward_button));
		main.findViewById(R.id.forward_button).performClick();
		assertEquals(B, web.getUrl());

		// stop from the title bar, then from the bottom bar; the engine ends a stopped load
		for (int id : new int[] { R.id.top_title_bar_go_button, R.id.forward_button }) {
			startLoad(web, B);
			assertEquals(R.drawable.title_bar_stop_btn_bg, icon(main, R.id.top_title_bar_go_button));
			assertEquals(R.drawable.tool_bar_stop_btn_bg, icon(main, R.id.forward_button));
			main.findViewById(id).performClick();
			shadow.getWebChromeClient().onProgressChanged(web, 100);
			// The icons leave the loading state only after progress reaches 100, not on the click
			// itself.
			assertEquals(R.drawable.title_bar_reload_btn_bg, icon(main, R.id.top_title_bar_go_button));
			assertEquals(R.drawable.ic_btn_next_disable, icon(main, R.id.forward_button));
		}
		// One stop per pass. Stopping loads no new URL.
		assertEquals(2, shadow.getStopLoadingInvocations());
		assertEquals(B, shadow.getLastLoadedUrl());

		// With the load ended, the go button reloads.
		main.findViewById(R.id.top_title_bar_go_button).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		main.findViewById(R.id.home_button).performClick();
		// The home page has no web view.
		assertNull(AppDriver.webView(main));
		assertEquals(home, title.getText().toString());

		// back to the page, then back twice: the first page's back shows the home page
		AppDriver.typeInTitleBar(main, B);
		main.findViewById(R.id.back_button).performClick();
		assertEquals(A, web.getUrl());
		main.findViewById(R.id.back_button).performClick();
		assertNull(AppDriver.webView(main));
		assertEquals(home, title.getText().toString());
	}
}
