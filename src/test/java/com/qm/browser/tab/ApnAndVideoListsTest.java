package com.qm.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.qm.browser.AppDriver;
import com.qm.browser.DeviceWebView;
import com.qm.browser.R;
import com.qm.browser.apnurl.ApnUrlManager;
import com.qm.browser.input.InputActivity;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.stub.StatisticsHandler;
import com.qm.browser.videourl.VideoUrlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * With the stand-in's lists fetched at start, a URL on the APN list loads through
 * ApnUrlManager.showApnDialog (on a single-SIM phone in China: no dialog, the page loads and the
 * statistics count it), and a page on the video list starts the page's video check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ApnAndVideoListsTest {
	/**
	 * Start of the interval script the app injects to check a page's video. checksVideo looks for
	 * it among the scripts the shadow recorded.
	 */
	private static final String CHECK = "setInterval(\"checkVideoFunc()\"";

	// types the text into the input screen the title bar opens, and goes
	private static TabWebView open(MainController main, String text) {
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		Intent intent;
		// Skips activities started before the input screen, such as the start's own. If the input
		// screen never started, the loop fails on null.
		do {
			intent = shadowOf(main).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(InputActivity.class.getName()));
		InputActivity input = Robolectric.buildActivity(InputActivity.class, intent).setup().get();
		((EditText) input.findViewById(R.id.input_edittext)).setText(text);
		input.findViewById(R.id.input_imagebutton).performClick();
		// The input screen's result reaches the main screen only when handed back here.
		shadowOf(main).receiveResult(intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		AppDriver.idle(500);
		return AppDriver.tabWebView(main.getWindow().getDecorView());
	}

	private static boolean checksVideo(TabWebView view) {
		return ((DeviceWebView) Shadow.extract(view)).getScripts().stream().anyMatch(s -> s.contains(CHECK));
	}

	@Test
	public void apnUrlsLoadThroughTheApnCheckAndVideoPagesAreChecked() throws Exception {
		MainController main = AppDriver.startMain(null);
		for (int i = 0; i < 120 && !(ApnUrlManager.getInstanceFromApp().matchesApnUrl("wap.10086.cn")
				&& VideoUrlManager.getDefaultInstance().containsUrl("v.qq.com")); i++) {
			AppDriver.idle(250);
		}

		TabWebView tab = open(main, "wap.monternet.com");
		assertEquals("http://wap.monternet.com", shadowOf(tab).getLastLoadedUrl());
		AppDriver.finishLoad(tab, "http://wap.monternet.com", "移动梦网");
		assertTrue(!checksVideo(tab));

		tab = open(main, "v.youku.com/v_show/id_1.html");
		AppDriver.finishLoad(tab, "http://v.youku.com/v_show/id_1.html", "视频");
		assertTrue(checksVideo(tab));

		// the APN path counted its load
		AppDriver.idle(61000);
		boolean counted = false;
		for (JsonObject event : StandInServer.handler(StatisticsHandler.class).received()) {
			counted |= event.get("eventType").getAsInt() == 17 && event.get("sourceType").getAsInt() == 3
					&& "http://wap.monternet.com".equals(event.get("sourceData").getAsString());
		}
		assertTrue(counted);
	}
}
