package com.qm.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;
import com.qm.browser.utils.AppDirs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * At start the stand-in's newer grid page and list page replace the shipped ones: the grid
 * re-renders with the new page's tiles and the list page shows the downloaded page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageUpdateTest {

	@Test
	public void newerPagesOnTheServerReplaceTheShippedOnes() throws Exception {
		MainController main = AppDriver.startMain(null);
		GridView grid = (GridView) main.findViewById(R.id.navgridview);
		// the shipped grid has 8 tiles; the server's page adds the weather tile before "more"
		for (int i = 0; i < 40 && grid.getChildCount() != 9; i++) {
			AppDriver.idle(250);
		}
		// This check comes after the wait, so a timeout shows up as a wrong count.
		assertEquals(9, grid.getChildCount());
		// Index 7 is the slot just before the last tile.
		assertEquals("天气", ((TextView) grid.getChildAt(7).findViewById(R.id.navgridtext)).getText().toString());

		String list = shadowOf(AppDriver.find(main.getWindow().getDecorView(), NavListPage.class)).getLastLoadedUrl();
		assertTrue(list.startsWith("file://" + AppDirs.getHtmlDir()));
		String page = new String(Files.readAllBytes(Paths.get(list.substring("file://".length()))), StandardCharsets.UTF_8);
		// Version 2 shows the downloaded page was loaded in place of the shipped version 1.
		assertTrue(page.contains("pageversion=\"2\""));
	}
}
