/*
 * Shows the stored bookmarks in a list with a back button, a home button and a long-press menu to
 * open, edit or delete an entry. A tap either returns the chosen url as the activity result and
 * finishes, or, when the launching intent carries a Handler, sends that handler a message with the
 * url, title and source and stays open. Results go to the parent activity when this one is
 * embedded, as in the bookmarks and history tabs, and otherwise to this activity. The list comes
 * from one cursor that updateListAdapter replaces after each add, edit or delete and that
 * onDestroy closes.
 */
package com.qm.browser.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.DialogUtils;

public class BookmarksListActivity extends Activity implements OnClickListener,
		OnItemClickListener {

	/**
	 * Handler supplied through the launching intent; when it is non-null, selections are posted to
	 * it as messages instead of ending the activity, and the home button is hidden.
	 */
	private Handler mFavHandler = null;
	/**
	 * Message what codes for a tap and for the open-in-tab item; onCreate replaces them with
	 * intent values, defaulting to 1 and 2.
	 */
	private int handlerItemSelected = 0;
	private int handlerOpenItem = 1;

	private static final int ACTIVITY_ADD_BOOKMARK = 0;

	private static final int ACTIVITY_EDIT_BOOKMARK = 1;

	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int MENU_OPEN_IN_TAB = 11;

	private static final int MENU_COPY_URL = 12;

	private static final int MENU_SHARE = 13;

	private static final int MENU_EDIT_BOOKMARK = 14;

	private static final int MENU_DELETE_BOOKMARK = 15;

	private BookmarkCursorAdapter mListAdapter;

	private Cursor mCursor;

	private ListView mListView;

	private RelativeLayout mLayout;
	private ImageView bthome;
	private ImageView btback;

	private int mSkinId = 0;

	/**
	 * Each row fades in from transparent while sliding down from one row height above its place
	 * over 100 ms; the 0.5 delay starts each row 50 ms after the one before.
	 */
	private void setAnimation() {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(100);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		mListView.setLayoutAnimation(controller);

	}

	/**
	 * Closes the previous cursor before querying again so only one stays open, then rebinds title
	 * and url to each row and sets the entry animation again.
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
		setAnimation();

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_EDIT_BOOKMARK:
		case ACTIVITY_ADD_BOOKMARK:
			if (resultCode == RESULT_OK) {
				updateListAdapter();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Home returns a result asking the caller for a new tab at about:start, set on the parent
		// when this activity is hosted in one.
		if (v == bthome) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ID_NEW_TAB", true);
			intent.putExtra("EXTRA_ID_URL", "about:start");

			if (getParent() != null) {
				getParent().setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_OK, intent);
			}

			finish();
		}

		if (v == btback) {
			finish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info id is the row id of the long-pressed bookmark; it is used to load the
		// bookmark here and to delete it later.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		BookmarkItem bookmarkItem = BookmarkManager.getBookmarkById(info.id);
		switch (item.getItemId()) {
		// Without a handler, the url is returned for a new tab with result code 5, or the
		// configured home page when the bookmark is not found, and the activity finishes; with a
		// handler, a message using handlerOpenItem is sent and the list stays open.
		case MENU_OPEN_IN_TAB:
			if (mFavHandler == null) {
				Intent intent = new Intent();
				intent.putExtra("EXTRA_ID_NEW_TAB", true);
				if (bookmarkItem == null) {
					intent.putExtra("EXTRA_ID_URL", ConfigManager
							.getGeneralHomePage("about:start"));
				} else {
					intent.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());

					// The event is recorded only when an actual bookmark url is returned.
					StatisticsManager.getDefaultInstance().recordEvent(
							9, 1, null, 1);
				}

				if (getParent() == null) {
					setResult(5, intent);
				} else {
					getParent().setResult(5, intent);
				}

				finish();
			} else if (bookmarkItem != null) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_ID_URL", bookmarkItem.getUrl());
				bundle.putString("EXTRA_ID_TITLE", bookmarkItem.getTitle());
				bundle.putString("EXTRA_URL_FROM", "BOOKMARK");
				msg.setData(bundle);
				msg.what = handlerOpenItem;
				mFavHandler.sendMessage(msg);
			}
			return true;

		case MENU_SHARE:
			if (bookmarkItem != null) {
				DialogUtils.shareText(BookmarksListActivity.this,
						bookmarkItem.getTitle(), bookmarkItem.getUrl());
			}
			return true;

		// Passes id, title and url with BOOKMARK_EDIT_OR_ADD set to false; a RESULT_OK return
		// reloads the list through onActivityResult.
		case MENU_EDIT_BOOKMARK:
			if (bookmarkItem != null) {
				Intent intent = new Intent(BookmarksListActivity.this,
						EditBookmarkActivity.class);
				intent.putExtra("EXTRA_ID_BOOKMARK_ID",
						info.id);
				intent.putExtra("EXTRA_ID_BOOKMARK_TITLE",
						bookmarkItem.getTitle());
				intent.putExtra("EXTRA_ID_BOOKMARK_URL",
						bookmarkItem.getUrl());
				intent.putExtra("BOOKMARK_EDIT_OR_ADD", false);
				startActivityForResult(intent, ACTIVITY_EDIT_BOOKMARK);
			}
			return true;

		// Copy URL is consumed without any action.
		case MENU_COPY_URL:
			return true;

		// Deletion happens only when the alert's confirm button is pressed; the row id captured
		// from the menu info is deleted and the list is reloaded.
		case MENU_DELETE_BOOKMARK:
			DialogUtils.showCommonAlert(BookmarksListActivity.this,
					getResources().getString(
							R.string.bookmarklistactivity_delete_title), 
					getResources().getString(
							R.string.bookmarklistactivity_delete_message),
					new OnClickListener() {

						@Override
						public void onClick(final View v) {
							BookmarkManager.deleteBookmark(info.id);
							updateListAdapter();

						}
					}, null);

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_list_activity);

		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();

		Intent intent = getIntent();
		mFavHandler = (Handler) intent
				.getSerializableExtra("com.mellario.browser.SiteItemHandler");
		handlerItemSelected = intent.getIntExtra(
				"com.mellario.browser.OnItemSelected", 1);
		handlerOpenItem = intent.getIntExtra(
				"com.mellario.browser.OpenItem", 2);

		View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);

		mListView = (ListView) findViewById(R.id.BookmarksListActivity_List);
		mListView.setDivider(null);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		mLayout = (RelativeLayout) findViewById(R.id.bktoolbar);
		btback = (ImageView) (findViewById(R.id.book_back));
		btback.setOnClickListener(this);
		bthome = (ImageView) findViewById(R.id.book_home);
		if (mFavHandler != null) {
			bthome.setVisibility(View.GONE);
		}
		bthome.setOnClickListener(this);

		mSkinId = ConfigManager.getSkinCurrentId(0);

		// A non-zero skin id swaps in the skinned toolbar background and button images.
		if (mSkinId != 0) {
			mLayout.setBackgroundResource(R.drawable.skin_tool_bg);
			btback.setImageDrawable(getResources().getDrawable(
					R.drawable.tool_bar_prev_btn_bg_skin));
			bthome.setImageDrawable(getResources().getDrawable(
					R.drawable.tool_bar_home_btn_bg_skin));

		}

		updateListAdapter();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		long id = info.id;
		BookmarkItem bookmarkItem;
		// An id of -1 marks a position with no backing row, so no lookup is made for it.
		if (id == -1) {
			bookmarkItem = null;
		} else {
			bookmarkItem = BookmarkManager.getBookmarkById(id);
		}

		// Only open, edit and delete are offered.
		menu.add(0, MENU_OPEN_IN_TAB, 0,
				R.string.BookmarksListActivity_MenuOpenInTab);
		menu.add(0, MENU_EDIT_BOOKMARK, 0,
				R.string.BookmarksListActivity_MenuEditBookmark);
		menu.add(0, MENU_DELETE_BOOKMARK, 0,
				R.string.BookmarksListActivity_MenuDeleteBookmark);
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		BookmarkItem bookmarkItem = BookmarkManager.getBookmarkById(id);

		// Without a handler, the url is returned with EXTRA_ID_NEW_TAB false and RESULT_OK, which
		// the caller can tell apart from the open-in-tab item, since that item sends true and code
		// 5.
		if (mFavHandler == null) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ID_NEW_TAB", false);

			if (bookmarkItem == null) {
				intent.putExtra("EXTRA_ID_URL", ConfigManager
						.getGeneralHomePage("about:start"));
			} else {
				intent.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());

				StatisticsManager.getDefaultInstance().recordEvent(
						9, 1, null, 1);
			}

			if (getParent() == null) {
				setResult(RESULT_OK, intent);
			} else {
				getParent().setResult(RESULT_OK, intent);
			}

			finish();
		} else if (bookmarkItem != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_ID_URL", bookmarkItem.getUrl());
			bundle.putString("EXTRA_ID_TITLE", bookmarkItem.getTitle());
			bundle.putString("EXTRA_URL_FROM", "BOOKMARK");
			msg.setData(bundle);
			msg.what = handlerItemSelected;
			mFavHandler.sendMessage(msg);
		}
	
	}
}
