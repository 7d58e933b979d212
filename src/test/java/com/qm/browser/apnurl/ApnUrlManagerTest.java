package com.qm.browser.apnurl;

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

/** Job 5: the stand-in's APN URL list is fetched, stored and matched by matchesApnUrl. */
@RunWith(RobolectricTestRunner.class)
public class ApnUrlManagerTest {
	private Context app;
	private ApnUrlManager manager;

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
		ApnUrlStore store = new ApnUrlStore(app);
		Cursor c = store.queryAll();
		int n = c.getCount();
		c.close();
		store.close();
		return n;
	}

	@Test
	public void theServersListIsFetchedStoredAndMatched() throws Exception {
		manager = ApnUrlManager.getInstance(app);
		for (int i = 0; i < 100 && stored() < 2; i++) {
			Thread.sleep(100);
		}

		assertEquals(2, stored());
		assertTrue(manager.matchesApnUrl("http://wap.monternet.com/portal/index.jsp"));
		assertFalse(manager.matchesApnUrl("https://m.baidu.com/"));
	}
}
