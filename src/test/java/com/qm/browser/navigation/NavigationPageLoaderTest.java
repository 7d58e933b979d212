/*
 * Checks NavigationPageLoader against the shipped grid page and the server's newer one. getPage
 * returns the shipped page at once and later hands the old and new pages to its callback, which
 * the test collects in a queue and waits on. The tiles helper flattens one named card's tables and
 * rows into a single list of shortcuts. Icons are resolved through ImageIndexCache: a mapped icon
 * gives a bundled asset path, and an unmapped one gives null until a load through getTile
 * downloads it to a file. Services are started before the test and released after it.
 */
package com.qm.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.qm.browser.AppDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped grid page parses into its tiles and sub-grids, the stand-in's newer page
 * replaces it, and tile icons come from the asset mapping or from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationPageLoaderTest {
	private Context app;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
	}

	@After
	public void tearDown() {
		AppDriver.releaseServices();
	}

	/**
	 * Gathers the image links of every row of every table in the named card, in table and row
	 * order, so index 7 of the main card is its eighth tile.
	 */
	private static List<NavigationShortcut> tiles(PageData page, String card) {
		List<NavigationShortcut> tiles = new ArrayList<NavigationShortcut>();
		for (Table table : page.getCards().get(page.indexOfCard(card)).getItems()) {
			for (TableRow row : table.getRows()) {
				tiles.addAll(row.getImageLinks());
			}
		}
		return tiles;
	}

	@Test
	public void shippedPageIsReplacedByTheServersAndTilesLoad() throws Exception {
		// The callback may run off the test thread, so each change is passed through a blocking
		// queue that the test can wait on.
		BlockingQueue<PageData[]> changes = new LinkedBlockingQueue<PageData[]>();
		NavigationPageLoader loader = NavigationPageLoader.getInstance(app);
		PageData shipped = loader.getPage((oldPage, newPage) -> changes.add(new PageData[] { oldPage, newPage }));

		assertEquals(1, shipped.getVersion());
		assertEquals(101, shipped.getTopAdvId());
		assertEquals(30, shipped.getAdvPercent());
		assertEquals(102, shipped.getBottomAdvId());
		List<NavigationShortcut> grid = tiles(shipped, "main");
		assertEquals(8, grid.size());
		assertEquals("#more", grid.get(7).getUrl());
		List<NavigationShortcut> more = tiles(shipped, "more");
		assertEquals(5, more.size());

		// poll returns null after ten seconds with no change, and the next line then fails with a
		// NullPointerException rather than an assertion message.
		PageData[] change = changes.poll(10, TimeUnit.SECONDS);
		assertSame(shipped, change[0]);
		assertEquals(2, change[1].getVersion());
		assertEquals(9, tiles(change[1], "main").size());
		assertNotNull(ImageIndexCache.getInstance(app).resolvePath("file:///android_asset/page/page1.xml"));

		// a mapped icon is the bundled image; another one is the placeholder until it is downloaded
		ImageIndexCache index = ImageIndexCache.getInstance(app);
		assertEquals("file:///android_asset/images/nav_news.png", index.resolvePath(grid.get(0).getIconUrl()));
		assertNotNull(loader.getTile(grid.get(0).getIconUrl()).load(null));
		BlockingQueue<Bitmap> loaded = new LinkedBlockingQueue<Bitmap>();
		String weather = more.get(0).getIconUrl();
		assertNull(index.resolvePath(weather));
		// For an unmapped icon load returns the placeholder at once and later passes the
		// downloaded bitmap to loaded::add.
		assertNotNull(loader.getTile(weather).load(loaded::add));
		assertNotNull(loaded.poll(10, TimeUnit.SECONDS));
		// Once the download is done, resolvePath gives a local file path for the same icon URL.
		assertTrue(new File(index.resolvePath(weather)).isFile());
	}
}
