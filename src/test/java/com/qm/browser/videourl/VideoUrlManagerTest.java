package com.qm.browser.videourl;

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

/** The stand-in's video URL list is fetched, stored and matched by containsUrl. */
@RunWith(RobolectricTestRunner.class)
public class VideoUrlManagerTest {
	private Context app;
	private VideoUrlManager manager;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
	}

	@After
	public void tearDown() {
		manager.release();
		AppDriver.releaseServices();
	}

	/**
	 * Opens a new store on every call, counts the rows of queryUrls, and closes the store before
	 * returning.
	 */
	private int stored() {
		VideoUrlStore store = new VideoUrlStore(app);
		int n = AppDriver.count(store.queryUrls());
		store.close();
		return n;
	}

	@Test
	public void theServersListIsFetchedStoredAndMatched() throws Exception {
		manager = VideoUrlManager.getInstance(app);
		// Waits until three rows are stored, or for at most 100 tries of 100 ms, about ten
		// seconds. After that, the exact-count assertion fails if the list has not arrived.
		for (int i = 0; i < 100 && stored() < 3; i++) {
			Thread.sleep(100);
		}

		assertEquals(3, stored());
		assertTrue(manager.containsUrl("http://v.youku.com/v_show/id_1.html"));
		assertTrue(manager.containsUrl("https://v.qq.com/x/cover/2.html"));
		// A URL from outside the fetched list is not matched.
		assertFalse(manager.containsUrl("https://m.baidu.com/"));
	}
}
