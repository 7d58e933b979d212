/*
 * Drives SkinManager through updating, selecting and downloading skins, with the test class itself
 * as grid and change listener. Each callback adds a tag to a queue, and next waits for the tags in
 * order, so the assertions also check the order of events. Before the update, two rows for skins
 * the server does not list are written to the skin database with real thumbnail files, which the
 * update is expected to delete. selectSkin and startThumbnailDownload take list positions:
 * built-in skins come first, then the server's. The singleton, the static activity field and the
 * services are reset after the test.
 */
package com.qm.browser.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.qm.browser.AppDriver;
import com.qm.browser.config.ConfigManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SkinManager lists the built-in skins and the stand-in's, selects one (listeners told,
 * current bitmap changed) and downloads a server skin's thumbnail and wallpaper; a wallpaper the
 * server lacks (404) leaves the current skin as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest implements SkinGridListener, SkinChangeListener {
	/**
	 * Callbacks may come from worker threads, so tags pass through a blocking queue. next returns
	 * null after ten seconds, which fails the following equality check.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() {
		AppDriver.startServices();
	}

	@After
	public void tearDown() {
		// Releasing the singleton and clearing the static activity field keep this test's
		// listeners and screen from leaking into the next test.
		SkinManager.getInstance().release();
		SkinListActivity.INSTANCE = null;
		AppDriver.releaseServices();
	}

	@Override
	public void onRefreshGridView() {
		events.add("grid");
	}

	@Override
	public void onSetWallpaper() {
		events.add("wallpaper");
	}

	@Override
	public void onSkinChange(int skinId) {
		events.add("skin " + skinId);
	}

	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void listsSelectsAndDownloadsSkins() throws Exception {
		SkinManager skins = SkinManager.getInstance();
		skins.setGridListener(this);
		skins.addChangeListener(this);
		assertEquals(3, skins.getSkinItems().size());
		// two skins the server no longer lists, with their thumbnails on disk
		File[] thumbnails = new File[2];
		SkinDao dao = new SkinDao(RuntimeEnvironment.getApplication()).openDatabase();
		for (int i = 0; i < 2; i++) {
			thumbnails[i] = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone" + i + ".png");
			thumbnails[i].createNewFile();
			// Ids 20 and 21 are written straight into the database, each pointing at its empty
			// thumbnail file.
			dao.insertSkin(20 + i, "gone", "http://127.0.0.1/" + i, "http://127.0.0.1/" + i, thumbnails[i].getPath(), null, 0, 1, 0L);
		}

		// the server's skins 1..3 join the list as ids 4..6, and the others go with their thumbnails
		skins.startUpdate();
		assertEquals("grid", next());
		List<SkinItem> items = skins.getSkinItems();
		// Three built-in skins plus the server's three make six, so position 3 holds the first
		// server skin, id 4.
		assertEquals(6, items.size());
		assertEquals(4, items.get(3).getId());
		// The files are deleted off the test thread, so this polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && (thumbnails[0].exists() || thumbnails[1].exists()); i++) {
			Thread.sleep(50);
		}
		assertTrue(!thumbnails[0].exists() && !thumbnails[1].exists());

		skins.selectSkin(1);
		// The wallpaper callback comes before the skin change callback.
		assertEquals("wallpaper", next());
		assertEquals("skin 1", next());
		assertEquals(1, ConfigManager.getSkinCurrentId(0));
		Bitmap builtIn = skins.getCurrentBitmap();
		assertNotNull(builtIn);

		assertNull(items.get(3).getDrawable());
		// Position 3 is skin id 4, whose thumbnail is still null until this download finishes.
		skins.startThumbnailDownload(3);
		assertEquals("grid", next());
		assertNotNull(items.get(3).getDrawable());

		// a server skin's wallpaper is downloaded from the skin screen
		SkinListActivity.INSTANCE = Robolectric.buildActivity(SkinListActivity.class).get();
		skins.selectSkin(3);
		assertEquals("wallpaper", next());
		// Selecting position 3 reports skin id 4, because the ids of server skins start after the
		// built-in ones.
		assertEquals("skin 4", next());
		Bitmap wallpaper = skins.getCurrentBitmap();
		assertNotSame(builtIn, wallpaper);
		assertEquals(120, wallpaper.getWidth());
		assertEquals(4, ConfigManager.getSkinCurrentId(0));

		// Position 5 is skin id 6, whose wallpaper the server does not have. The test waits up to
		// 10 s for its download to end, then checks that no callback came, the current id is still
		// 4 and the same bitmap object is kept.
		skins.selectSkin(5);
		for (int i = 0; i < 200 && skins.isDownloading(6); i++) {
			Thread.sleep(50);
		}
		assertTrue(!skins.isDownloading(6) && events.isEmpty());
		assertEquals(4, skins.getCurrentSkinId());
		assertSame(wallpaper, skins.getCurrentBitmap());
	}
}
