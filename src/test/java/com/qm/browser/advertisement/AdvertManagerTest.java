package com.qm.browser.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.stub.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * AdvertManager fetches a zone's adverts from the stand-in (with a new session when the
 * server ends the app's one) and stores them, and an AdvertisementBlock shows them (image or text)
 * and reports a click through AdvertCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertManagerTest implements AdvertCallback {
	private Context app;
	private final List<String> clicks = new ArrayList<String>();
	private final List<AdvertisementBlock> blocks = new ArrayList<AdvertisementBlock>();

	@Before
	public void setUp() {
		app = AppDriver.startServices();
		// Each test gets a new AdvertManager on the services' session cache; tearDown destroys it.
		AdvertManager.createInstance(app, 1001, "test-device", SessionIdCache.getInstance(app));
	}

	@After
	public void tearDown() {
		// Blocks are destroyed first, then the manager, then the services.
		for (AdvertisementBlock block : blocks) {
			block.destroy();
		}
		AdvertManager.getInstance().destroyInstance();
		AppDriver.releaseServices();
	}

	@Override
	public void onAdvertClicked(int type, int zoneId, String adUrl, int count) {
		clicks.add(zoneId + " " + adUrl);
	}

	@Override
	public void onAdvertClosed(boolean result) {
	}

	// a block for the zone; fetch does what its timer does after five seconds
	private AdvertisementBlock block(int blockId, int zoneId, boolean fetch) {
		AdvertisementBlock block = new AdvertisementBlock(app, this, blockId, zoneId, false, false);
		blocks.add(block);
		if (fetch) {
			AdvertManager.getInstance().fetchAdvertsAsync(block, null, zoneId, blockId);
		}
		return block;
	}

	// runs the main looper until the view is there
	private static <T extends View> T shown(Supplier<T> view) throws InterruptedException {
		// 200 tries 50 ms apart give about 10 s of real time before the test fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (view.get() != null) {
				return view.get();
			}
			Thread.sleep(50);
		}
		fail("advert not shown");
		// Never reached, as fail throws; the return keeps the compiler satisfied.
		return null;
	}

	private static View advert(AdvertisementBlock block, Class<? extends View> type) {
		ViewGroup container = block.getContainer();
		// Looks only at the container's first child, and only when it is of the type.
		return container.getChildCount() > 0 && type.isInstance(container.getChildAt(0)) ? container.getChildAt(0) : null;
	}

	private static Button button(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
				return (Button) child;
			}
			if (child instanceof ViewGroup && button((ViewGroup) child, text) != null) {
				return button((ViewGroup) child, text);
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fetchedAdvertsAreStoredShownAndReportClicks() throws Exception {
		// the server has ended the app's session: the fetch goes on with a new one
		StandInServer.sessions().expire(SessionIdCache.getInstance(app).getSessionId());
		// block 101 (the grid page's top block, zone 1) has an image advert on the server
		AdvertisementBlock top = block(101, 1, true);
		ViewGroup banner = (ViewGroup) shown(() -> advert(top, AdvertisementImageView.class));
		// its caption is 13sp on a dense screen too
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, app.getResources().getDisplayMetrics()),
				((TextView) banner.getChildAt(1)).getTextSize(), 0.5f);
		banner.getChildAt(0).performClick();
		assertEquals("1 http://www.example.com/promotion", clicks.get(0));

		// block 102 (zone 2) has text adverts
		AdvertisementBlock bottom = block(102, 2, true);
		shown(() -> {
			View strip = advert(bottom, AdvertisementTextView.class);
			return strip == null ? null : button((ViewGroup) strip, "今日新闻");
		}).performClick();
		assertEquals("2 http://news.example.com/today", clicks.get(1));

		// a block built later shows the stored adverts without fetching
		AdvertisementBlock stored = block(101, 1, false);
		shown(() -> advert(stored, AdvertisementImageView.class));
	}
}
