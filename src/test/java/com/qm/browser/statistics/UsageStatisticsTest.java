package com.qm.browser.statistics;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;
import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.stub.StatisticsHandler;
import com.qm.browser.tab.TabWebView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Using the app records events that reach the stand-in's statistics server: an advert
 * tapped (type 4, by zone), page swipes (type 1, by page), a tile tapped (type 2) and pages opened
 * (type 6, one record per five pages).
 */
@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest {

	// how many events of the type, source and data (null: any) the server received
	private static int received(List<JsonObject> events, int type, int source, String data) {
		// Only eventType and sourceType must match. sourceData is compared only when data is
		// given, and then an event without sourceData never counts.
		int n = 0;
		for (JsonObject e : events) {
			if (e.get("eventType").getAsInt() == type && e.get("sourceType").getAsInt() == source
					&& (data == null || e.has("sourceData") && data.equals(e.get("sourceData").getAsString()))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void usageReachesTheStatisticsServer() throws Exception {
		MainController main = AppDriver.startMain(null);
		View root = main.getWindow().getDecorView();
		// the bottom block's adverts come five seconds after the grid page
		View bottom = main.findViewById(R.id.nav_grid_bottom_adv_block);
		// Polls up to 120 times 250 ms, 30 seconds of looper time, for the advert text. If it
		// never shows, the click below fails on null.
		for (int i = 0; i < 120 && AppDriver.text(bottom, "今日新闻") == null; i++) {
			AppDriver.idle(250);
		}
		AppDriver.text(bottom, "今日新闻").performClick();
		View pager = main.findViewById(R.id.navviewpager);
		// Swipes one way and back, so the pager ends where it began. The assertion below expects a
		// single type 1 record from these two swipes.
		AppDriver.swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
		AppDriver.swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
		((View) AppDriver.text(main.findViewById(R.id.navgridview), "新闻").getParent()).findViewById(R.id.navgridicon).performClick();
		AppDriver.idle(500);
		TabWebView tab = AppDriver.tabWebView(root);
		// Five finished loads, as many as one record holds, so exactly one type 6 record with
		// count 5 is due.
		for (int i = 1; i <= 5; i++) {
			AppDriver.finishLoad(tab, "http://news.example.com/" + i, "新闻" + i);
		}

		// the app uploads a minute after an event
		AppDriver.idle(61000);
		List<JsonObject> events = StandInServer.handler(StatisticsHandler.class).received();
		assertEquals(1, received(events, 4, 2, "http://news.example.com/today"));
		assertEquals(1, received(events, 1, 1, null));
		assertEquals(1, received(events, 2, 2, "http://news.example.com/"));
		// the five pages opened are one record of five (appinfo.xml's staspace), each started page counted
		List<JsonObject> pages = events.stream().filter(e -> e.get("eventType").getAsInt() == 6).collect(Collectors.toList());
		assertEquals(1, pages.size());
		assertEquals(5, pages.get(0).get("sourceCount").getAsInt());
		assertEquals(5, pages.get(0).get("sourceType").getAsInt());
	}
}
