package com.qm.browser.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.qm.browser.AppDriver;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * With an image quality below 100 and no Wi-Fi (Robolectric's device is on mobile data),
 * a page's image comes re-encoded at that quality through the image proxy and is cached; the next
 * request for it is answered from the cache (the proxy only confirms it is unchanged).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProxyTest {
	private static final String PAGE = "http://news.example/index.html";

	@Test
	public void imageComesThroughTheProxyThenFromTheCache() throws Exception {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
		TabWebView page = AppDriver.webView(main);
		AppDriver.finishLoad(page, PAGE, "News");
		// the settings screen's choice of image quality
		ConfigManager.setDefaultImageSetting("30");
		String image = FileHandler.url("navigation/news.png");
		WebViewClient client = shadowOf(page).getWebViewClient();

		// Asked as the engine would for the image. Quality 30, below 100, off Wi-Fi sends it
		// through the proxy as JPEG.
		WebResourceResponse first = client.shouldInterceptRequest(page, image);
		assertEquals("image/jpeg", first.getMimeType());
		byte[] proxied = read(first.getData());
		String proxy = ConfigManager.getMetaDataString("imageproxy_server");
		// The proxy is asked directly with the same encoded source and quality 30, and its bytes
		// must equal what the client returned.
		assertArrayEquals(read(new URL(proxy + "?source=" + URLEncoder.encode(image, "UTF-8") + "&quality=30").openStream()), proxied);

		CountDownLatch cached = new CountDownLatch(1);
		// Writing the cache runs on CacheWorkerHandler. A task posted after it runs once the
		// queued work is done, within 10 seconds.
		CacheWorkerHandler.getInstance().post(cached::countDown);
		assertTrue(cached.await(10, TimeUnit.SECONDS));
		WebResourceResponse second = client.shouldInterceptRequest(page, image);
		// A FileInputStream shows the second answer came from the cache file.
		assertTrue(second.getData() instanceof FileInputStream);
		assertArrayEquals(proxied, read(second.getData()));
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}
}
