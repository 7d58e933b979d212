package com.qm.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.apnurl.ApnUrlManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadApkDialog;
import com.qm.browser.input.InputActivity;
import com.qm.browser.main.MainController;
import com.qm.browser.navigation.NavWebPage;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.stub.StatisticsHandler;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.AppDirs;
import com.qm.browser.videourl.VideoUrlManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting the app runs UpdateManager's jobs against the stand-in: a session id; the page
 * info's home URL (the home page's web page loads it) and search engine become the app's and its
 * logos are stored; the links and hot words show in the input screen; the statistics switch, the
 * video and APN URL lists; and the quiet update check downloads the newer version and offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

	@Test
	public void startRunsTheJobsAgainstTheServer() throws Exception {
		StandInServer.start();
		// The switch value is set before start and read back as stored below.
		StandInServer.handler(StatisticsHandler.class).setSwitch("111111111111111110", "3");
		// Counted before start, so a new session shows up as an increase.
		int issued = StandInServer.sessions().issuedCount();
		MainController main = AppDriver.startMain(null);

		// the update check is the last job: it offers the downloaded version for installation
		Intent offer = null;
		// Polls for up to 120 × 250 ms = 30 s, because the update check is the last job and
		// downloads a file first.
		for (int i = 0; i < 120 && offer == null; i++) {
			AppDriver.idle(250);
			offer = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(DownloadApkDialog.class.getName(), offer.getComponent().getClassName());
		assertTrue(new File(AppDirs.getUpdateDir(), "qmbrowser-1.1.apk").isFile());

		assertTrue(StandInServer.sessions().issuedCount() > issued);
		String home = "http://127.0.0.1:18080/files/home/index.html?from=pageinfo&bid={MOPO_BID}";
		assertEquals(home, ConfigManager.getHomeUrl());
		// The stored home URL keeps its placeholder. Only the URL the page loads has it filled in.
		assertEquals(home.replace("{MOPO_BID}", "1001"),
				shadowOf(AppDriver.find(main.getWindow().getDecorView(), NavWebPage.class)).getLastLoadedUrl());
		assertTrue(new File(main.getFilesDir(), "maopaobrw/logo/" + AppConstants.logoFileName).isFile());
		assertEquals("111111111111111110", ConfigManager.getString(AppConstants.swcKey, null));
		assertTrue(VideoUrlManager.getDefaultInstance().containsUrl("http://v.youku.com/v_show/id_1.html"));
		assertTrue(ApnUrlManager.getInstanceFromApp().matchesApnUrl("http://wap.monternet.com/"));

		// the input screen shows the hot words and the links; a word is searched with page info's engine
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		InputActivity input = AppDriver.follow(main, InputActivity.class);
		AppDriver.idle(250);
		View screen = input.getWindow().getDecorView();
		assertNotNull(AppDriver.text(screen, "天气预报"));
		assertNotNull(AppDriver.text(screen, "新浪新闻"));
		((EditText) input.findViewById(R.id.input_edittext)).setText("天气");
		input.findViewById(R.id.input_imagebutton).performClick();
		// The input screen's result is not passed back automatically here, so it is handed to main
		// by hand.
		shadowOf(main).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		AppDriver.idle(500);
		// The word is searched with page info's engine, UTF-8 percent-encoded.
		assertEquals("https://m.baidu.com/s?word=%E5%A4%A9%E6%B0%94",
				shadowOf(AppDriver.tabWebView(main.getWindow().getDecorView())).getLastLoadedUrl());
	}
}
