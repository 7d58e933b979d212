/*
 * Resolves each intent through the package manager, so the manifest's filters decide what runs,
 * then drives BookmarkShortcutActivity first as a shortcut picker and then as an insert target
 * within one test. The bookmark stored through BookmarkManager before the picker is still stored
 * when the insert's list is checked, which is why that list has two rows.
 */
package com.qm.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.qm.browser.AppDriver;
import com.qm.browser.R;
import com.qm.browser.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A launcher's CREATE_SHORTCUT and another app's INSERT reach BookmarkShortcutActivity
 * through its intent filters; the first lists the bookmarks and a tap returns the shortcut for
 * one, the second adds the given page through the editor and lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkShortcutTest {

	/** Starts the activity the system would pick for the intent. */
	static BookmarkShortcutActivity reach(Intent intent) {
		// With flags 0, resolveActivity returns the match from the manifest's intent filters. When
		// no filter matches it returns null, so the next line throws and the test fails.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Pinning the intent to the resolved component keeps its action, type and extras, so the
		// built activity receives what the system would deliver.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return Robolectric.buildActivity(BookmarkShortcutActivity.class, intent).setup().get();
	}

	@Test
	public void createShortcutAndInsert() {
		StandInServer.start();
		BookmarkManager.getInstance(RuntimeEnvironment.getApplication());
		BookmarkManager.addBookmark("Page A", "http://a.example/");

		BookmarkShortcutActivity picker = reach(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		// In shortcut mode the bookmarks toolbar is not shown.
		assertFalse(picker.findViewById(R.id.bktoolbar).isShown());
		ListView list = (ListView) picker.findViewById(R.id.BookmarksListActivity_List);
		// Row 0 is Page A, the only bookmark stored at this point.
		AppDriver.tapItem(list, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
		assertEquals("http://a.example/", shortcut.getDataString());
		assertEquals("Page A", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is compared by resource name, because a ShortcutIconResource carries the
		// package and resource name rather than an id.
		assertEquals(picker.getResources().getResourceName(R.drawable.addto_screen_icon), icon.resourceName);

		// The type must match the activity's INSERT filter for the resolve to succeed; the title
		// and url extras carry the page to add.
		BookmarkShortcutActivity insert = reach(new Intent(Intent.ACTION_INSERT)
				.setType("vnd.android.cursor.dir/bookmark").putExtra("title", "Page C").putExtra("url", "http://c.example/"));
		EditBookmarkActivity editor = AppDriver.follow(insert, EditBookmarkActivity.class);
		assertEquals("http://c.example/", ((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		// Robolectric does not return results between activities, so the editor's result code is
		// handed to the insert screen by hand, using the editor's intent as the request.
		shadowOf(insert).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
		list = (ListView) insert.findViewById(R.id.BookmarksListActivity_List);
		// Two rows: Page A from before and Page C just saved, with Page C at position 0.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Page C", BookmarksScreenTest.row(list, 0, R.id.BookmarkRow_Title));
	}
}
