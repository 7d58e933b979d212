/*
 * Checks SessionIdCache against the server's session store. The server's lifetime is shortened to
 * two seconds so that expiry can be reached in the test. issuedCount shows whether a call fetched
 * from the server or used the cached id.
 */
package com.qm.browser.sessionid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qm.browser.AppDriver;
import com.qm.browser.stub.Sessions;
import com.qm.browser.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session id comes from the stand-in's sessionid_server and is kept while valid. */
@RunWith(RobolectricTestRunner.class)
public class SessionIdCacheTest {

	@Before
	public void setUp() {
		AppDriver.startServices();
	}

	@After
	public void tearDown() {
		// Restoring the one-hour lifetime keeps the short lifetime from carrying into later tests.
		StandInServer.sessions().setLifetime(3600);
		AppDriver.releaseServices();
	}

	@Test
	public void fetchesKeepsUntilExpiryAndRefetchesAfterClear() throws Exception {
		Sessions server = StandInServer.sessions();
		server.setLifetime(2);
		// The count is checked as a difference, so ids issued before the test don't matter.
		int issued = server.issuedCount();
		SessionIdCache cache = SessionIdCache.getDefaultInstance();

		String first = cache.getSessionId();
		assertTrue(server.isValid(first));
		assertEquals(first, cache.getSessionId());
		assertEquals(issued + 1, server.issuedCount());

		// Sleeping 2.1 s outlasts the two-second lifetime, so the next call must fetch. The
		// lifetime is set back first so that the new id stays valid.
		Thread.sleep(2100);
		server.setLifetime(3600);
		String second = cache.getSessionId();
		assertNotEquals(first, second);
		assertTrue(server.isValid(second));

		cache.clearSessionId();
		String third = cache.getSessionId();
		assertNotEquals(second, third);
		// Three fetches in all: the first, one after expiry and one after clearSessionId; the
		// repeated call right after the first used the cache.
		assertEquals(issued + 3, server.issuedCount());
	}
}
