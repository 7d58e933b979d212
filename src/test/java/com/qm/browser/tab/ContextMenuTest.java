package com.qm.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.download.DownloadDialog;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A long press on a link offers "open in new tab", which opens the link in a new tab; on
 * an image it offers "download image", which opens the download dialog for it. "Select text" is
 * offered by the app's menu only below SDK 16; from there on the WebView selects text itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
	private static final String PAGE = "http://news.example/index.html";
	private static final String LINK = "http://news.example/sport.html";
	private static final String IMAGE = "http://news.example/img/goal.png";

	@Test
	public void linkOpensInNewTabAndImageDownloads() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
		TabWebView page = AppDriver.webView(main);
		AppDriver.finishLoad(page, PAGE, "News");
		TextView tabCount = (TextView) main.findViewById(R.id.page_number);
		// The tab count before the new tab opens, read from the title bar's counter.
		int tabs = Integer.parseInt(tabCount.getText().toString());

		// The hit test result decides which menu the long press builds; an anchor gives the link
		// menu.
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK));
		// The titles must match exactly. So this also checks that select text is absent at the SDK
		// the test runs on.
		AlertDialog menu = longPress(main, page, main.getString(R.string.WebUrlOpenInTab));
		shadowOf(menu).clickOnItem(0);
		AppDriver.idle(500);
		TabWebView opened = AppDriver.webView(main);
		assertNotSame(page, opened);
		assertEquals(LINK, shadowOf(opened).getLastLoadedUrl());
		assertEquals(String.valueOf(tabs + 1), tabCount.getText().toString());

		// Registers 50000 free blocks of 100000 for the data directory before the download dialog
		// is reached.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		shadowOf(opened).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, IMAGE));
		menu = longPress(main, opened, main.getString(R.string.Main_MenuDownloadImage));
		shadowOf(menu).clickOnItem(0);
		Intent download = AppDriver.nextStarted(main);
		assertEquals(IMAGE, download.getStringExtra("url"));
		// The referer is the page the image was on, which is the link's page in the new tab.
		assertEquals(LINK, download.getStringExtra("referer"));
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, download).setup().get();
		// The file name offered is the last path segment of the image URL.
		assertEquals("goal.png", ((EditText) dialog.findViewById(R.id.dl_diglog_setfilename)).getText().toString());
	}

	/** Opens the WebView's context menu as a long press does and checks its items' titles. */
	private static AlertDialog longPress(MainController main, WebView view, String... titles) {
		// openContextMenu stands for the long press. The menu shows as an AlertDialog whose
		// adapter holds MenuItems.
		main.openContextMenu(view);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			shown.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		assertEquals(Arrays.asList(titles), shown);
		return menu;
	}
}
