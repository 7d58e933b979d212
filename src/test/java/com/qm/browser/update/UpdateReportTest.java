package com.qm.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.qm.browser.AppDriver;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DeviceInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What UpdateManager.requestPageInfoUpdate runs: the stand-in's page info becomes the
 * app's home URL and search engine and its logos are stored; its links and hot words replace the
 * input records of types 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateReportTest {
	private Context app;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
		// The returned instance is not used. The call is made for its effect, so that it happens
		// with this context before any updater runs.
		DeviceInfo.getInstance(app);
	}

	@After
	public void tearDown() {
		AppDriver.releaseServices();
	}

	/**
	 * Reads every row's "tittle" column into a set, so row order and duplicate titles have no
	 * effect on the comparisons. It closes the cursor, so callers pass a fresh query each time.
	 */
	private static Set<String> titles(Cursor c) {
		Set<String> titles = new HashSet<String>();
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndexOrThrow("tittle")));
		}
		c.close();
		return titles;
	}

	@Test
	public void pageInfoSetsHomeUrlAndSearchEngineAndStoresTheLogos() {
		new PageInfoUpdater(app).requestPageInfo();

		// The {MOPO_BID} macro is still in the stored home URL, so the value is kept as it came
		// from page info. The from=pageinfo part sets it apart from the default URL that the
		// expired-session test expects.
		assertEquals("http://127.0.0.1:18080/files/home/index.html?from=pageinfo&bid={MOPO_BID}", ConfigManager.getHomeUrl());
		assertEquals("https://m.baidu.com/s?word=", ConfigManager.getSearchEngine());
		// The default is 0, so the assertion would also fail if the key had never been written.
		assertEquals(2051222400000L, ConfigManager.getLong(AppConstants.limitEndTimeKey, 0));
		File logos = new File(app.getFilesDir(), "maopaobrw/logo");
		// File.length gives 0 for a missing file, so this one check covers both "exists" and "not
		// empty".
		assertTrue(new File(logos, AppConstants.logoFileName).length() > 0);
		assertTrue(new File(logos, AppConstants.limitLogoFileName).length() > 0);

		// the next refresh keeps the welcome image it has
		new File(logos, AppConstants.limitLogoFileName).delete();
		new PageInfoUpdater(app).requestPageInfo();
		// The file was deleted first, so if the second request had written the welcome image
		// again, it would exist here.
		assertFalse(new File(logos, AppConstants.limitLogoFileName).exists());
	}

	@Test
	public void pageInfoWithAnExpiredSessionDropsItAndChangesNothing() {
		String expired = SessionIdCache.getDefaultInstance().getSessionId();
		StandInServer.sessions().expire(expired);

		new PageInfoUpdater(app).requestPageInfo();

		// This is the default home URL, with the bid and ver macros and no from=pageinfo, so
		// nothing from page info was applied.
		assertEquals("http://127.0.0.1:18080/files/home/index.html?bid={MOPO_BID}&ver={MOPO_BVER}", ConfigManager.getHomeUrl());
		// After the rejected request, the cache holds a session id other than the expired one.
		assertNotEquals(expired, SessionIdCache.getDefaultInstance().getSessionId());
	}

	@Test
	public void linksAndHotWordsReplaceTheRecordsOfTypes2And3() {
		ContentResolver cr = app.getContentResolver();
		InputRecordHelper.addRecord(cr, "old link", "http://old.example/link", 2);
		InputRecordHelper.addRecord(cr, "old word", "http://old.example/word", 3);
		// This record is added without a type. The last assertion finds it among the type-1
		// records, which shows that neither updater removes it.
		InputRecordHelper.addRecordWithDefaultData(cr, "typed", "http://typed.example/");

		new LinkUpdater(app).requestLinks();
		new HotWordUpdater(app).requestHotWords();

		// Neither "old link" nor "old word" appears in the results, so the fetched entries replace
		// the seeded ones rather than being added to them.
		assertEquals(new HashSet<String>(Arrays.asList("新浪新闻", "腾讯视频", "淘宝")),
				titles(InputRecordHelper.queryDataType2(cr)));
		assertEquals(new HashSet<String>(Arrays.asList("天气预报", "火车票")), titles(InputRecordHelper.queryDataType3(cr)));
		assertEquals(new HashSet<String>(Arrays.asList("typed")), titles(InputRecordHelper.queryDataType1(cr)));
	}
}
