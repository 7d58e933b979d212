/*
 * Checks that statistics events are uploaded to the server and that the switch config is applied.
 * recordAndUpload records events, waits for the database worker to store them and snapshots the
 * store. It then moves the clock past the minute the upload waits and joins the network worker.
 * The server's received list only grows, so counts are compared with the size taken before each
 * test. After each test the default switch and batch size are restored and the manager and
 * services are released.
 */
package com.qm.browser.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.google.gson.JsonObject;
import com.qm.browser.AppDriver;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.stub.StatisticsHandler;
import com.qm.browser.utils.AppConstants;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Events recorded through StatisticsManager reach the stand-in's statistics_server,
 * and SwitchConfigLoader applies the switch string and batch size of statistics_switch_server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private Context app;
	private StatisticsHandler server;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
		server = StandInServer.handler(StatisticsHandler.class);
	}

	@After
	public void tearDown() {
		// Putting back the all-on switch and a batch size of 5 keeps a changed config from
		// reaching later tests.
		server.setSwitch("111111111111111111", "5");
		StatisticsManager.release();
		AppDriver.releaseServices();
	}

	// the manager's worker threads end once their queues are empty
	private static void awaitWorker(String name) throws InterruptedException {
		// Joins each live thread with that name for up to 10 s. If no such thread is running, this
		// returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				t.join(10000);
			}
		}
	}

	private List<EventRecord> stored() {
		return new EventStore(app).queryRecentEvents(System.currentTimeMillis());
	}

	// records one event of each type, then lets the upload run (it waits a minute after an event)
	private List<EventRecord> recordAndUpload(int... types) throws InterruptedException {
		StatisticsManager manager = StatisticsManager.getInstance(app);
		for (int type : types) {
			manager.recordEvent(type, 1, "data" + type, 1);
		}
		// Waiting for the database worker makes sure the snapshot taken next already holds the new
		// events.
		awaitWorker("Statistics Database Thread");
		List<EventRecord> before = stored();
		// 61 seconds is just past the one-minute delay, so the network worker starts its upload.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		awaitWorker("Statistics Network Thread");
		return before;
	}

	@Test
	public void uploadSendsTheStoredEventsAndDeletesThemOn200() throws Exception {
		int before = server.received().size();
		List<EventRecord> sent = recordAndUpload(2, 5);

		assertEquals(2, sent.size());
		List<JsonObject> received = server.received();
		// Exactly the two new events arrive, and they are compared by position with the stored
		// rows in the same order.
		assertEquals(before + 2, received.size());
		for (int i = 0; i < 2; i++) {
			JsonObject event = received.get(before + i);
			assertEquals(sent.get(i).eventType, event.get("eventType").getAsInt());
			assertEquals(sent.get(i).sourceData, event.get("sourceData").getAsString());
			assertEquals(sent.get(i).eventTime, event.get("eventTime").getAsLong());
		}
		// After a successful upload the sent rows are deleted from the store.
		assertEquals(0, stored().size());
	}

	@Test
	public void code491ClearsTheSessionAndKeepsTheEvents() throws Exception {
		String expired = SessionIdCache.getDefaultInstance().getSessionId();
		// The server now rejects this session, so the upload gets code 491.
		StandInServer.sessions().expire(expired);
		int before = server.received().size();

		recordAndUpload(3);

		// Nothing reached the server, the event is still stored and the cache holds a new session
		// id.
		assertEquals(before, server.received().size());
		assertEquals(1, stored().size());
		assertNotEquals(expired, SessionIdCache.getDefaultInstance().getSessionId());
	}

	@Test
	public void fetchConfigAppliesTheServersSwitchAndBatchSize() throws Exception {
		// type 2 off, every other type on; type 6 stored once per two calls
		server.setSwitch("110111111111111111", "2");
		new SwitchConfigLoader(app).fetchConfig();

		// The fetched switch string is kept in ConfigManager under swcKey.
		assertEquals("110111111111111111", ConfigManager.getString(AppConstants.swcKey, null));
		StatisticsManager manager = StatisticsManager.getDefaultInstance();
		manager.recordEvent(2, 1, "off", 1);
		manager.recordEvent(6, 1, "page", 1);
		manager.recordEvent(6, 1, "page", 1);
		awaitWorker("Statistics Database Thread");

		List<EventRecord> rows = stored();
		// With a batch size of 2, the two type 6 calls become one row with sourceCount 2, and the
		// type 2 event is dropped.
		assertEquals(1, rows.size());
		assertEquals(6, rows.get(0).eventType);
		assertEquals(2, rows.get(0).sourceCount);
	}
}
