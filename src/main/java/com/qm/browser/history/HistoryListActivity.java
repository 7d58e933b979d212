package com.qm.browser.history;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;

import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarkManager;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.statistics.StatisticsManager;

/**
 * History list grouped by date, used as the history tab beside BookmarksListActivity and with the
 * same contract: without a handler in the launching intent, a tap returns the URL as the result
 * and finishes; with a handler, the entry is posted as a Message (EXTRA_URL_FROM "HISTORY") and
 * the list stays open. The star of a row sets or clears its bookmark flag.
 */
public class HistoryListActivity extends ExpandableListActivity implements
		CompoundButton.OnCheckedChangeListener, HistoryManager.ClearHistoryListener {

	private static final int MENU_OPEN_IN_TAB = 11;

	private Handler mFavHandler = null;
	private int handlerItemSelected = 1;
	private int handlerOpenItem = 2;

	private HistoryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list_activity);

		// The session, config and services are set up here, before the history cursor is read
		// below.
		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();

		Intent intent = getIntent();
		// When this extra is absent, mFavHandler stays null and a tap returns a result instead of
		// posting a message.
		mFavHandler = (Handler) intent
				.getSerializableExtra("com.mellario.browser.SiteItemHandler");
		// The message codes default to 1 (select) and 2 (open in a new tab), the same as the
		// fields' initial values.
		handlerItemSelected = intent.getIntExtra(
				"com.mellario.browser.OnItemSelected", 1);
		handlerOpenItem = intent.getIntExtra(
				"com.mellario.browser.OpenItem", 2);

		ImageView back = (ImageView) findViewById(R.id.history_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.history_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoryManager.clearHistory(HistoryListActivity.this);
			}
		});
		// Any skin id other than 0 switches the toolbar and the back button to the skinned
		// drawables.
		if (ConfigManager.getSkinCurrentId(0) != 0) {
			findViewById(R.id.history_toolbar).setBackgroundResource(R.drawable.skin_tool_bg);
			back.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
		}

		mAdapter = new HistoryAdapter(this);
		mAdapter.setCheckedChangeListener(this);
		mAdapter.setCursor(BookmarkManager.getHistoryCursor());
		setListAdapter(mAdapter);
		// Today's group (or the newest one there is) starts open.
		if (mAdapter.getGroupCount() > 0) {
			getExpandableListView().expandGroup(0);
		}
		registerForContextMenu(getExpandableListView());
	}

	/**
	 * Reads the history again into the same adapter, so the groups keep their open state.
	 */
	private void updateListAdapter() {
		// The old cursor is closed before the new one replaces it, so no refresh leaves a cursor
		// open.
		mAdapter.closeCursor();
		mAdapter.setCursor(BookmarkManager.getHistoryCursor());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The star's tag is the row id, set when the row was bound.
		BookmarkManager.setBookmarkFlag(((Long) buttonView.getTag()).longValue(), isChecked);
		// Reading the history again makes the star come from the database rather than from the
		// toggled view.
		updateListAdapter();
	}

	@Override
	public void onClearHistoryFinished() {
		// HistoryManager calls this once clearHistory is done, so the list shows what is left.
		updateListAdapter();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning true marks the click as consumed.
		openItem((HistoryItem) mAdapter.getChild(groupPosition, childPosition), false);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The list registered for the context menu is expandable, so its menu info is always
		// ExpandableListContextMenuInfo.
		long packed = ((ExpandableListContextMenuInfo) menuInfo).packedPosition;
		// Only an entry has a menu, not a date group.
		if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.BookmarksListActivity_MenuOpenInTab);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_OPEN_IN_TAB) {
			// The packed position is always a child here, since only children get this menu item.
			long packed = ((ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition;
			openItem((HistoryItem) mAdapter.getChild(
					ExpandableListView.getPackedPositionGroup(packed),
					ExpandableListView.getPackedPositionChild(packed)), true);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * newTab opens in a new tab: result code 5 or the OpenItem message; otherwise RESULT_OK or the
	 * OnItemSelected message.
	 */
	private void openItem(HistoryItem historyItem, boolean newTab) {
		if (mFavHandler == null) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ID_NEW_TAB", newTab);
			intent.putExtra("EXTRA_ID_URL", historyItem.getUrl());
			// The statistics event is recorded only on the result path. The handler path records
			// nothing.
			StatisticsManager.getDefaultInstance().recordEvent(9, 2, null, 1);

			int resultCode = newTab ? 5 : RESULT_OK;
			// Inside a tab host the result goes to the parent activity, since that is the one its
			// caller started.
			if (getParent() == null) {
				setResult(resultCode, intent);
			} else {
				getParent().setResult(resultCode, intent);
			}
			finish();
		} else {
			// On this path the list stays open, and the handler's owner decides what to do with
			// the entry.
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_ID_URL", historyItem.getUrl());
			bundle.putString("EXTRA_ID_TITLE", historyItem.getTitle());
			bundle.putString("EXTRA_URL_FROM", "HISTORY");
			msg.setData(bundle);
			msg.what = newTab ? handlerOpenItem : handlerItemSelected;
			mFavHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter's cursor is closed here and is not set again.
		mAdapter.closeCursor();
		super.onDestroy();
	}
}
