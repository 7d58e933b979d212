/*
 * Lists stored bookmarks and, depending on how it was launched, either returns a home-screen
 * shortcut for a tapped bookmark or opens a bookmark editor for a title and url passed in the
 * intent. onCreate reads the intent action once into two mode flags, and onItemClick later checks
 * them to choose between building a shortcut result and opening the tapped url in MainController.
 * The list is backed by one cursor that updateListAdapter replaces and onDestroy closes. getUrl
 * and getBookmarkTitle read rows from that same cursor by list position. A successful return from
 * the editor reloads the list so the newly saved bookmark appears.
 */
package com.qm.browser.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Browser;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qm.browser.R;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.main.MainController;

public class BookmarkShortcutActivity extends Activity implements
		OnItemClickListener {

	/**
	 * Request code for the editor opened in insert mode; onActivityResult reloads the list only
	 * for this code with RESULT_OK.
	 */
	private static final int ACTIVITY_ADD_BOOKMARK = 0;

	private RelativeLayout mBottomLayout;

	private BookmarkCursorAdapter mListAdapter;

	private Cursor mCursor;

	private ListView mListView;

	/**
	 * Mode flags set from the launching intent's action in onCreate; for any other action both
	 * stay false and tapping a row does nothing.
	 */
	private boolean mCreateShortcut = false;
	private boolean mInsertBookmark = false;

	/**
	 * Builds the result the launcher expects for a shortcut: an ACTION_VIEW intent for the row's
	 * url, wrapped with the row title as its name and the app's icon resource.
	 */
	private Intent createShortcutIntent(int position) {
		String url = getUrl(position);
		String title = getBookmarkTitle(position);

		Intent intent = new Intent();
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Packs the url hash into the upper 32 bits and the view intent's hash into the lower
		// bits; for hashes 1 and 2 the id string is "4294967298".
		shortcutIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Long.toString(
				((long) url.hashCode()) << 32 | (long) shortcutIntent
						.hashCode()));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.addto_screen_icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		intent.putExtra("duplicate", false); // Not allow duplicate items

		return intent;
	}

	/**
	 * Returns "" when there is no cursor or the position is out of range, so a missing row gives
	 * an empty title rather than an exception.
	 */
	private String getBookmarkTitle(int position) {
		String title = "";

		if (mCursor != null && mCursor.moveToPosition(position)) {
			title = mCursor.getString(mCursor.getColumnIndex("title"));
		}

		return title;
	}

	private String getUrl(int position) {
		String url = "";

		if (mCursor != null && mCursor.moveToPosition(position)) {
			url = mCursor.getString(mCursor.getColumnIndex("url"));
		}

		return url;
	}

	/**
	 * Sets the result only when this activity is not embedded in a parent; when it is embedded, no
	 * result is set here.
	 */
	private void setResultToParent(int resultCode, Intent intent) {
		Activity activity = this.getParent();
		if (activity == null) {
			setResult(resultCode, intent);
		}
	}

	/**
	 * Closes the previous cursor before querying again, so each reload keeps only one cursor open;
	 * the adapter maps the title and url columns onto the two text views of each row.
	 */
	private void updateListAdapter() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		mCursor = BookmarkManager.getBookmarksCursor(2);

		String[] from = new String[] { "title", "url" };
		int[] to = new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url };

		mListAdapter = new BookmarkCursorAdapter(this, R.layout.bookmark_row,
				mCursor, from, to);

		mListView.setAdapter(mListAdapter);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_ADD_BOOKMARK:
			if (resultCode == RESULT_OK) {
				updateListAdapter();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_list_activity);

		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();

		View emptyView;
		Intent intent = getIntent();
		if (intent != null) {
			if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
				mCreateShortcut = true;
			}
			
			if (Intent.ACTION_INSERT.equals(intent.getAction())) {
				mInsertBookmark = true;
			}

			mBottomLayout = (RelativeLayout) findViewById(R.id.bktoolbar);
			if (mCreateShortcut) {
				setTitle(R.string.Main_MenuShowBookmarks);
				mBottomLayout.setVisibility(View.GONE);
			}
			// Insert mode opens the editor with bookmark id -1 and the passed url, adding the
			// title only when it is non-empty; an empty or missing url shows the list without
			// opening an editor.
			if(mInsertBookmark){
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String bktitle = bundle.getString("title");
					String bkurl = bundle.getString("url");
					if(bkurl == null || bkurl.equals("")){
						
					}else{
						Intent mintent = new Intent(BookmarkShortcutActivity.this, EditBookmarkActivity.class);
						mintent.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
						if(bktitle != null && !bktitle.equals("")){
							mintent.putExtra("EXTRA_ID_BOOKMARK_TITLE", bktitle+"");
						}					
						mintent.putExtra("EXTRA_ID_BOOKMARK_URL", bkurl+"");
						startActivityForResult(mintent, ACTIVITY_ADD_BOOKMARK);
					}
					// The toolbar is hidden whenever extras are present, even when no editor was
					// opened.
					mBottomLayout.setVisibility(View.GONE);
				}
			}
		}

		emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);

		mListView = (ListView) findViewById(R.id.BookmarksListActivity_List);
		mListView.setDivider(null);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);

		// The list loads after the mode handling, including in insert mode while the editor sits
		// on top of it.
		updateListAdapter();
	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mCreateShortcut) {
			// In shortcut mode the launcher result is set, then the activity finishes.
			setResultToParent(RESULT_OK, createShortcutIntent(position));
			finish();
		}
		// In insert mode the tapped url opens in the browser's main activity and this list stays
		// in the back stack.
		if(mInsertBookmark){
			String url = getUrl(position);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens in this browser's main activity.
			intent.setClass(this, MainController.class);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}
}
