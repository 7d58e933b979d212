package com.qm.browser.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qm.browser.utils.AppConstants;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.FeatureFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConfigManager reads assets/xml/appinfo.xml and the manifest's meta-data. */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

	@Before
	public void setUp() {
		DialogUtils.appContext = RuntimeEnvironment.getApplication();
		// Initialized before each test and released after it, so each test starts from a fresh
		// manager.
		ConfigManager.initialize(DialogUtils.appContext);
	}

	@After
	public void tearDown() {
		ConfigManager.release();
	}

	@Test
	public void readsAppInfoAndServerSettings() {
		// the statistics switch loads the asset by itself
		assertEquals("111111111111111111", ConfigManager.getStaSwitch());
		assertEquals("5", ConfigManager.getStaSpace());
		// Compared as a number, not as text.
		assertEquals(1001, Integer.parseInt(ConfigManager.getBrowserId()));
		// The placeholders stay unreplaced in the home URL as read.
		assertEquals("http://127.0.0.1:18080/files/home/index.html?bid={MOPO_BID}&ver={MOPO_BVER}", ConfigManager.getHomeUrl());
		assertEquals("https://www.baidu.com/s?wd=", ConfigManager.getSearchEngine());
		// feature=0: a clear bit leaves its feature on, except 16, which is opt-in
		assertTrue(ConfigManager.isFeatureEnabled(1));
		assertTrue(ConfigManager.isFeatureEnabled(2));
		assertTrue(ConfigManager.isFeatureEnabled(4));
		assertTrue(ConfigManager.isFeatureEnabled(32));
		// With feature=0 the opt-in flag stays off.
		assertFalse(FeatureFlags.isEnabled());

		assertEquals("http://127.0.0.1:18080/sessionid_server", ConfigManager.getMetaDataString("sessionid_server"));
		assertEquals("http://127.0.0.1:18080/wallpaper_server", ConfigManager.getMetaDataString(AppConstants.wallpaperUrlKey));
		// 1,800,000 ms is 30 minutes.
		assertEquals(1800000, ConfigManager.getMetaDataInt("statistics_interval"));
	}

	@Test
	public void storedValuesWinOverTheAsset() {
		// Stored values override the asset's for the same keys.
		ConfigManager.putString(AppConstants.searchEngineKey, "http://s.example/?q=");
		ConfigManager.putString(AppConstants.swcKey, "0101");

		assertEquals("http://s.example/?q=", ConfigManager.getSearchEngine());
		assertEquals("0101", ConfigManager.getStaSwitch());
	}
}
