package com.qm.browser.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.tab.TabWebView;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grid page's top block shows the stand-in's image adverts, rotating, and its bottom
 * block the text adverts, their words inside their boxes; a tap loads the advert's URL in the tab.
 * The bar above a web page shows adverts too (on some pages: the page's percent chance), and its
 * close button removes it for the session.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {
	private static final int FIRST = colour(BitmapFactory.decodeFile("stubs/data/files/advert/banner_101.png"));
	private static final int SECOND = colour(BitmapFactory.decodeFile("stubs/data/files/advert/banner_103.png"));

	private static int colour(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	// the colour the banner shows (0 while it has no image)
	private static int colour(ImageView banner) {
		// Uses the same centre pixel as the reference colours.
		return banner.getDrawable() instanceof BitmapDrawable ? colour(((BitmapDrawable) banner.getDrawable()).getBitmap()) : 0;
	}

	// runs the app until the view is there: a block fetches its adverts five seconds after it is built
	private static <T> T await(Supplier<T> view) {
		// 120 tries of 250 ms give 30 s of simulated time, which covers the five-second fetch
		// delay.
		for (int i = 0; i < 120; i++) {
			if (view.get() != null) {
				return view.get();
			}
			AppDriver.idle(250);
		}
		fail("not shown");
		return null;
	}

	private static ImageView banner(View block) {
		AdvertisementImageView advert = AppDriver.find(block, AdvertisementImageView.class);
		return advert == null ? null : (ImageView) advert.getChildAt(0);
	}

	@Test
	public void advertsShowRotateOpenAndCloseForTheSession() throws Exception {
		MainController main = AppDriver.startMain(null);
		View root = main.getWindow().getDecorView();

		// the grid page: the top block's banners take turns; the bottom block shows text adverts
		// (the start's page update may build the blocks anew)
		View top = main.findViewById(R.id.nav_grid_top_adv_block);
		// Seeing FIRST and then SECOND shows that the banners rotate.
		await(() -> banner(top) != null && colour(banner(top)) == FIRST ? top : null);
		await(() -> banner(top) != null && colour(banner(top)) == SECOND ? top : null);
		TextView text = await(() -> AppDriver.text(main.findViewById(R.id.nav_grid_bottom_adv_block), "今日新闻"));
		AppDriver.idle(500);
		// its box leaves room for its words
		assertTrue(text.getHeight() - text.getPaddingTop() - text.getPaddingBottom() >= text.getTextSize());
		text.performClick();
		AppDriver.idle(500);
		TabWebView tab = AppDriver.tabWebView(root);
		assertEquals("http://news.example.com/today", shadowOf(tab).getLastLoadedUrl());

		// the bar above a web page
		AppDriver.finishLoad(tab, "http://news.example.com/today", "今日新闻");
		// The bar shows only on some pages, by chance, so up to 40 more loads are tried.
		for (int i = 0; i < 40 && tab.findViewById(R.id.adv_webpage_adv) == null; i++) {
			AppDriver.finishLoad(tab, "http://news.example.com/" + i, "新闻" + i);
		}
		ViewGroup block = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.adv_webpage_adv)).getChildAt(0);
		// Two children are the banner and, at index 1, the close button.
		ImageView barBanner = await(() -> block.getChildCount() == 2 ? banner(block) : null);
		// Whichever banner is showing decides which URL the tap must load.
		String shown = colour(await(() -> colour(barBanner) != 0 ? barBanner : null)) == FIRST
				? "http://www.example.com/promotion" : "http://www.example.com/new";
		barBanner.performClick();
		AppDriver.idle(500);
		assertEquals(shown, shadowOf(tab).getLastLoadedUrl());

		// its close button removes it, also from the pages opened later
		block.getChildAt(1).performClick();
		AppDriver.idle(500);
		assertNull(tab.findViewById(R.id.adv_webpage_adv));
		// Fifteen later loads make it very unlikely that the bar's chance alone hides it.
		for (int i = 0; i < 15; i++) {
			AppDriver.finishLoad(tab, "http://news.example.com/later" + i, "新闻");
			assertNull(tab.findViewById(R.id.adv_webpage_adv));
		}
	}
}
