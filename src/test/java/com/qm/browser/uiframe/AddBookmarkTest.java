package com.qm.browser.uiframe;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The title bar's star opens the add-to popup, whose bookmark item adds the page (the toast
 * says added, then already there); the menu's add-bookmark item does the same; the home page refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBookmarkTest {

	@Test
	public void starAndMenuAddTheShownPage() {
		// With no intent the home page is shown and there is no web page, so adding is refused
		// with the no-web tip.
		MainController main = AppDriver.startMain(null);
		AppDriver.addToItem(main, R.string.addto_bookmark_text);
		assertEquals(main.getString(R.string.addBookmarkNoWebTip), ShadowToast.getTextOfLatestToast());

		main = AppDriver.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
		AppDriver.finishLoad(AppDriver.webView(main), "http://a.example/", "Page A");
		AppDriver.addToItem(main, R.string.addto_bookmark_text);
		assertEquals(main.getString(R.string.bookmark_add_success), ShadowToast.getTextOfLatestToast());
		// Adding the same page a second time, from the menu, must answer already-there instead of
		// storing it again.
		AppDriver.menu(main, 0, 1);
		assertEquals(main.getString(R.string.bookmark_add_exist), ShadowToast.getTextOfLatestToast());
		Cursor bookmarks = BookmarkManager.getBookmarksCursor(2);
		// One row after two adds means the repeated add stored nothing.
		assertEquals(1, bookmarks.getCount());
		bookmarks.moveToFirst();
		assertEquals("Page A", bookmarks.getString(bookmarks.getColumnIndexOrThrow("title")));
		bookmarks.close();
	}
}
