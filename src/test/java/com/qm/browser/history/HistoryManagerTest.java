/*
 * Sets up config and the history manager on the test application, adds one typed URL twice, adds a
 * page in no-trace mode, and then clears history. Adds and the clear are handled on the manager's
 * worker thread, so the test joins that thread before reading the bookmarks provider. The clear
 * listener's flag is only seen after the main looper runs.
 */
package com.qm.browser.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.qm.browser.AppDriver;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.input.InputActivity;
import com.qm.browser.input.InputRecordHelper;
import com.qm.browser.utils.DialogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pages visited are recorded through HistoryManager (once each, visits counted, and once
 * as a typed record when typed), not at all in no-trace mode, and clearing history empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

	@After
	public void tearDown() {
		// Releases the config set up in the test so that it does not carry into later tests.
		ConfigManager.release();
	}

	// the manager's thread ends once its queue is empty
	private static void awaitWorker() throws InterruptedException {
		// Finds the worker by its thread name and waits up to ten seconds for it; with no such
		// thread alive, the method returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("History Manager Thread")) {
				t.join(10000);
			}
		}
	}

	private static int historyRows() {
		return AppDriver.count(BookmarkManager.getHistoryCursor());
	}

	@Test
	public void visitsAreRecordedOnceUnlessNoTraceAndClearEmptiesHistory() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DialogUtils.appContext = app;
		ConfigManager.initialize(app);
		HistoryManager.getInstance(app);

		// The flag is set before each add, so both visits run as typed ones whatever the first add
		// does to it.
		InputActivity.fromInputActivity = true;
		HistoryManager.addHistory("Typed", "http://typed.example/", "http://typed.example/");
		awaitWorker();
		InputActivity.fromInputActivity = true;
		HistoryManager.addHistory("Typed", "http://typed.example/", "http://typed.example/");
		awaitWorker();
		Cursor c = BookmarkManager.getHistoryCursor();
		assertEquals(1, c.getCount());
		c.close();
		// The same URL added twice keeps one history row whose visits column counts 2, and the
		// typed records hold it only once.
		c = app.getContentResolver().query(BookmarkManager.BOOKMARKS_URI, new String[] { "visits" }, null, null, null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();
		c = InputRecordHelper.queryDataType1(app.getContentResolver());
		assertEquals(1, c.getCount());
		c.close();

		ConfigManager.setBrowserEnableNoTrace(true);
		HistoryManager.addHistory("Private", "http://private.example/", "http://private.example/");
		awaitWorker();
		assertEquals(1, historyRows());
		ConfigManager.setBrowserEnableNoTrace(false);

		final boolean[] finished = { false };
		HistoryManager.clearHistory(new HistoryManager.ClearHistoryListener() {
			public void onClearHistoryFinished() {
				finished[0] = true;
			}
		});
		awaitWorker();
		// The listener's call lands on the main looper here, so that looper must be drained before
		// the flag can turn true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(finished[0]);
		assertEquals(0, historyRows());
	}
}
