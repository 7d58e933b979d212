package com.qm.browser.videourl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the stand-in's video URL list is fetched, stored and matched by containsUrl. */
@RunWith(RobolectricTestRunner.class)
public class VideoUrlManagerTest {
	private Context app;
	private VideoUrlManager manager;

	@Before
	public void setUp() {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		ConfigManager.initialize(app);
	}

	@After
	public void tearDown() {
		manager.release();
		SessionIdCache.destroyInstance();
		ConfigManager.release();
	}

	private int stored() {
		VideoUrlStore store = new VideoUrlStore(app);
		Cursor c = store.queryUrls();
		int n = c.getCount();
		c.close();
		store.close();
		return n;
	}

	@Test
	public void theServersListIsFetchedStoredAndMatched() throws Exception {
		manager = VideoUrlManager.getInstance(app);
		for (int i = 0; i < 100 && stored() < 3; i++) {
			Thread.sleep(100);
		}

		assertEquals(3, stored());
		assertTrue(manager.containsUrl("http://v.youku.com/v_show/id_1.html"));
		assertTrue(manager.containsUrl("https://v.qq.com/x/cover/2.html"));
		assertFalse(manager.containsUrl("https://m.baidu.com/"));
	}
}
