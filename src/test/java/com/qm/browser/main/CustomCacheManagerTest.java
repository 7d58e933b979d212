/*
 * Runs the cache against StandInServer, which setUp starts before each test, and initializes
 * CustomCacheManager on the application context. The first test fetches a live response, wraps its
 * body stream and headers in a CacheRequest and posts it to the cache worker. awaitWorker then
 * queues a latch countdown behind that message, so lookups run only after the worker has handled
 * it. The second test writes entries directly with createCacheFile and saveCacheFile, without the
 * worker, and checks what trimCache keeps.
 */
package com.qm.browser.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qm.browser.stub.FileHandler;
import com.qm.browser.stub.StandInServer;
import com.qm.browser.tab.CacheWorkerHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Responses stored through CustomCacheManager (by the cache worker, as TabWebViewClient
 * hands them over) are found by URL, carry their validators when stale, and go on trim and clear.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCacheManagerTest {
	private Context app;

	@Before
	public void setUp() {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		CustomCacheManager.init(app);
	}

	private static void awaitWorker() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Messages and runnables on one Handler run in queue order, so this countdown fires only
		// after everything posted before it; the 10 s limit fails the test instead of letting it
		// hang.
		CacheWorkerHandler.getInstance().post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	@Test
	public void storedResponseIsFoundRevalidatedAndCleared() throws Exception {
		String url = FileHandler.url("navigation/news.png");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		HttpResponseInfo info = new HttpResponseInfo();
		info.readHeaders(connection);
		CacheWorkerHandler.CacheRequest request = new CacheWorkerHandler.CacheRequest();
		request.inputStream = connection.getInputStream();
		request.url = url;
		request.mimeType = connection.getContentType();
		request.statusCode = connection.getResponseCode();
		request.responseInfo = info;
		CacheWorkerHandler.getInstance().obtainMessage(CacheWorkerHandler.OVO_MESSAGE_ADD_CACHE_ENTRY, request).sendToTarget();
		awaitWorker();

		CustomCacheManager.CacheResult cached = CustomCacheManager.getCacheFile(url, null);
		assertEquals("image/png", cached.getMimeType());
		assertEquals(connection.getContentLength(), cached.getContentLength());
		// The cached bytes are compared with a second, independent fetch of the same URL.
		assertArrayEquals(read(new URL(url).openStream()), read(cached.getInputStream()));

		// the stand-in gives no expiry, so the entry is stale and comes with its validators
		Map<String, String> headers = new HashMap<String, String>();
		// The map is filled by getCacheFile with lower-case conditional request headers taken from
		// the stored validators.
		read(CustomCacheManager.getCacheFile(url, headers).getInputStream());
		assertEquals(connection.getHeaderField("ETag"), headers.get("if-none-match"));
		assertEquals(connection.getHeaderField("Last-Modified"), headers.get("if-modified-since"));

		// After the worker handles message 109, both the lookup index and the webcache directory
		// are expected to be empty.
		CacheWorkerHandler.getInstance().sendEmptyMessage(109);
		awaitWorker();
		assertNull(CustomCacheManager.getCacheFile(url, null));
		assertEquals(0, new File(app.getCacheDir(), "webcache").list().length);
	}

	@Test
	public void trimEvictsTheEntriesThatExpireFirst() throws Exception {
		// Starts from an empty cache so that entries and files left by another test do not count
		// toward the size limit.
		CustomCacheManager.clearCache();
		byte[] twoMegabytes = new byte[2 * 1024 * 1024];
		for (int i = 0; i < 4; i++) {
			CustomCacheManager.CacheResult entry = CustomCacheManager.createCacheFile("http://example.com/" + i, 200,
					new HttpResponseInfo(), "image/png", 0, false);
			entry.outputStream.write(twoMegabytes);
			entry.contentLength = twoMegabytes.length;
			CustomCacheManager.saveCacheFile("http://example.com/" + i, 0, entry);
			// The pause gives each entry a later timestamp than the one before, so entry 0 is the
			// oldest and the eviction order is fixed.
			Thread.sleep(5);
		}

		// 8 MB is past the 6 MB limit: the two oldest go, leaving the cache 2 MB below it
		CustomCacheManager.trimCache();
		assertNull(CustomCacheManager.getCacheFile("http://example.com/0", null));
		assertNull(CustomCacheManager.getCacheFile("http://example.com/1", null));
		read(CustomCacheManager.getCacheFile("http://example.com/2", null).getInputStream());
		read(CustomCacheManager.getCacheFile("http://example.com/3", null).getInputStream());
		// One file per entry: after entries 0 and 1 are evicted, entries 2 and 3 remain.
		assertEquals(2, new File(app.getCacheDir(), "webcache").list().length);
	}
}
