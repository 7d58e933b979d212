package com.qm.browser.apnurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qm.browser.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in's APN URL list is fetched, stored and matched by matchesApnUrl. */
@RunWith(RobolectricTestRunner.class)
public class ApnUrlManagerTest {
	private Context app;
	private ApnUrlManager manager;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
	}

	@After
	public void tearDown() {
		// Only the test assigns manager, so tearDown relies on the test having run its first line.
		manager.release();
		AppDriver.releaseServices();
	}

	/**
	 * Opens a fresh store for each count; AppDriver.count closes the cursor before the store
	 * closes.
	 */
	private int stored() {
		ApnUrlStore store = new ApnUrlStore(app);
		int n = AppDriver.count(store.queryAll());
		store.close();
		return n;
	}

	@Test
	public void theServersListIsFetchedStoredAndMatched() throws Exception {
		manager = ApnUrlManager.getInstance(app);
		// Waits in real time, up to 100 tries of 100 ms, until both rows are stored.
		for (int i = 0; i < 100 && stored() < 2; i++) {
			Thread.sleep(100);
		}

		assertEquals(2, stored());
		assertTrue(manager.matchesApnUrl("http://wap.monternet.com/portal/index.jsp"));
		assertFalse(manager.matchesApnUrl("https://m.baidu.com/"));
	}
}
