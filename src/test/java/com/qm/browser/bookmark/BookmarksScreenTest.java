package com.qm.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menu's bookmarks/history item opens the bookmarks tab with the saved bookmarks (title
 * and URL); a tap loads one in the current tab; the context menu edits one (saved and shown),
 * deletes one after the confirm dialog, and opens one in a new tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksScreenTest {

	/**
	 * Builds the item's view from the adapter, so a row can be read without a layout pass.
	 */
	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listTapEditDeleteAndNewTab() {
		MainController main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		AppDriver.finishLoad(AppDriver.webView(main), "http://a.example/", "Page A");
		// A is bookmarked through the menu's add-to item and B directly, so the list holds one
		// bookmark from each path.
		AppDriver.addToItem(main, R.string.addto_bookmark_text);
		BookmarkManager.addBookmark("Page B", "http://b.example/");

		AppDriver.menu(main, 0, 0);
		BookmarksHistoryActivity host = AppDriver.follow(main, BookmarksHistoryActivity.class);
		// The bookmarks tab is built on its own, with the host as the intent's context.
		Intent tab = new Intent().setClass(host, BookmarksListActivity.class);
		BookmarksListActivity screen = Robolectric.buildActivity(BookmarksListActivity.class, tab).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.BookmarksListActivity_List);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Page B", row(list, 0, R.id.BookmarkRow_Title));
		assertEquals("http://a.example/", row(list, 1, R.id.BookmarkRow_Url));

		// a tap loads the bookmark in the current tab
		AppDriver.tapItem(list, 0);
		assertTrue(screen.isFinishing());
		// The list's result reaches MainController under the host's intent, as if the host had
		// finished with it.
		shadowOf(main).receiveResult(host.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("http://b.example/", shadowOf(AppDriver.webView(main)).getLastLoadedUrl());
		// The page counter reads 2 here and 3 after the new tab below.
		assertEquals("2", ((TextView) main.findViewById(R.id.page_number)).getText().toString());
		// Rebuilt because the tap finished the first screen.
		screen = Robolectric.buildActivity(BookmarksListActivity.class, tab).setup().get();
		list = (ListView) screen.findViewById(R.id.BookmarksListActivity_List);

		// edit B: the editor starts with its title and URL; saved, the list shows the new title
		AppDriver.contextItem(list, 0, R.string.BookmarksListActivity_MenuEditBookmark);
		EditBookmarkActivity editor = AppDriver.follow(screen, EditBookmarkActivity.class);
		EditText title = (EditText) editor.findViewById(R.id.EditBookmarkActivity_TitleValue);
		assertEquals("Page B", title.getText().toString());
		title.setText("Bee");
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		shadowOf(screen).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
		assertEquals("Bee", row(list, 0, R.id.BookmarkRow_Title));

		// delete A after the confirm dialog
		AppDriver.contextItem(list, 1, R.string.BookmarksListActivity_MenuDeleteBookmark);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the deletion and the list refresh run on the main looper.
		AppDriver.idle(250);
		assertEquals(1, list.getAdapter().getCount());

		// open in a new tab: the host's result reaches MainController
		AppDriver.contextItem(list, 0, R.string.BookmarksListActivity_MenuOpenInTab);
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(host.getIntent(),
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Lets the new tab open and start its load before the checks.
		AppDriver.idle(500);
		assertEquals("http://b.example/", shadowOf(AppDriver.webView(main)).getLastLoadedUrl());
		assertEquals("3", ((TextView) main.findViewById(R.id.page_number)).getText().toString());

	}
}
