package com.qm.browser.utils;

import static org.junit.Assert.fail;

import com.qm.browser.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiRequest turns every failure into the checked RemoteServiceException its callers catch. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

	/**
	 * fail() throws AssertionError, which the catch does not take. Any exception other than
	 * RemoteServiceException also escapes, so the test fails either way.
	 */
	private static void assertFails(String url) {
		try {
			ApiRequest.create(url).parse(new Object(), String.class, RuntimeEnvironment.getApplication());
			fail("no RemoteServiceException for " + url);
		} catch (RemoteServiceException expected) {
		}
	}

	@Test
	public void failuresBecomeRemoteServiceException() {
		// The server must be up for the 404 case; port 1 is expected to have no listener.
		StandInServer.start();
		assertFails(null);
		// no such path: HTTP 404
		assertFails("http://127.0.0.1:18080/no_such_server");
		// nothing listens there
		assertFails("http://127.0.0.1:1/sessionid_server");
	}
}
