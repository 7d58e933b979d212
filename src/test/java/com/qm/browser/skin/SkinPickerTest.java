/*
 * Goes through the skin picker on the main screen. It opens the skin list from the menu, waits
 * until the adapter holds six skins, and taps entries by position. It checks that the main
 * content's background follows each choice: a built-in skin's bitmap, a server skin's downloaded
 * 120-pixel-wide wallpaper after its progress dialog closes, and the plain color for the default
 * skin.
 */
package com.qm.browser.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.GridView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The skin list from the menu holds the built-in skins and the stand-in's; choosing one
 * gives the main screen its wallpaper, a server skin downloads first with its progress dialog,
 * and the default skin brings the plain background back.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinPickerTest {

	/**
	 * The wallpaper is read from the background of the first child of the activity's content view.
	 */
	private static Drawable background(MainController main) {
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getBackground();
	}

	/**
	 * The cast holds only while a wallpaper is shown; with the default skin the background is a
	 * ColorDrawable.
	 */
	private static Bitmap wallpaper(MainController main) {
		return ((BitmapDrawable) background(main)).getBitmap();
	}


	@Test
	public void choosingASkinChangesTheMainScreen() {
		AppDriver.upToDate();
		MainController main = AppDriver.startMain(null);
		AppDriver.menu(main, 1, 1);
		SkinListActivity skins = AppDriver.follow(main, SkinListActivity.class);
		GridView grid = (GridView) skins.findViewById(R.id.skin_manager_gridview);
		// The list fills after the server answers, so the test idles up to 40 × 250 ms = 10 s for
		// six entries.
		for (int i = 0; i < 40 && grid.getAdapter().getCount() < 6; i++) {
			AppDriver.idle(250);
		}
		assertEquals(6, grid.getAdapter().getCount());

		grid.performItemClick(null, 1, 1);
		AppDriver.idle(250);
		assertSame(SkinManager.getInstance().getCurrentBitmap(), wallpaper(main));
		Bitmap builtIn = wallpaper(main);

		// Position 3 is the first server skin, so its wallpaper is downloaded first and the
		// progress dialog is shown while that happens.
		grid.performItemClick(null, 3, 3);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof DownloadProgressDialog && progress.isShowing());
		for (int i = 0; i < 40 && progress.isShowing(); i++) {
			AppDriver.idle(250);
		}
		assertFalse(progress.isShowing());
		assertEquals(skins.getString(R.string.skin_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
		assertEquals(120, wallpaper(main).getWidth());
		assertTrue(wallpaper(main) != builtIn);

		// Position 0 is the default skin, which puts the home page background color back.
		grid.performItemClick(null, 0, 0);
		AppDriver.idle(250);
		assertEquals(main.getResources().getColor(R.color.home_page_backgroup), ((ColorDrawable) background(main)).getColor());
	}
}
