package com.qm.browser.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.main.AppSessionManager;

/**
 * Adds a bookmark, or edits the one whose row id EXTRA_ID_BOOKMARK_ID gives
 * (BOOKMARK_EDIT_OR_ADD false). Saving sets RESULT_OK, so the list that started it reloads;
 * cancelling leaves the result at RESULT_CANCELED.
 */
public class EditBookmarkActivity extends Activity {
	private EditText mTitleEditText;
	private EditText mUrlEditText;
	private long mBookmarkId;
	private boolean mEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();
		setContentView(R.layout.edit_bookmark_activity);
		mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
		mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);

		Intent intent = getIntent();
		// -1 means no row. Edit mode needs both the flag set to false and an id of 0 or more;
		// otherwise the screen adds.
		mBookmarkId = intent.getLongExtra("EXTRA_ID_BOOKMARK_ID", -1L);
		// Adding (the extra absent, as BookmarkShortcutActivity starts it) is the default.
		mEdit = !intent.getBooleanExtra("BOOKMARK_EDIT_OR_ADD", true) && mBookmarkId >= 0;
		// A missing extra leaves the field empty.
		mTitleEditText.setText(intent.getStringExtra("EXTRA_ID_BOOKMARK_TITLE"));
		mUrlEditText.setText(intent.getStringExtra("EXTRA_ID_BOOKMARK_URL"));
		((TextView) findViewById(R.id.diglog_title)).setText(mEdit
				? R.string.BookmarksListActivity_MenuEditBookmark
				: R.string.setting_content_grid_setting_bookmark);

		((Button) findViewById(R.id.EditBookmarkActivity_BtnOk))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});
		((Button) findViewById(R.id.EditBookmarkActivity_BtnCancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * A blank title or address is refused with a toast and the screen stays open.
	 */
	private void save() {
		// Saved values are trimmed, so surrounding spaces never reach the table.
		String title = mTitleEditText.getText().toString().trim();
		String url = mUrlEditText.getText().toString().trim();
		if (title.length() == 0) {
			Toast.makeText(this, R.string.custom_nav_add_text_title_toast, Toast.LENGTH_SHORT).show();
			return;
		}
		if (url.length() == 0) {
			Toast.makeText(this, R.string.custom_nav_add_text_address_toast, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mEdit) {
			BookmarkManager.updateBookmark(mBookmarkId, title, url);
		} else {
			// An already bookmarked URL is not added twice, since addBookmark only reports it to
			// the listener.
			BookmarkManager.addBookmark(title, url);
		}
		// This is set even when addBookmark found the URL already bookmarked, so the list reloads
		// either way.
		setResult(RESULT_OK);
		finish();
	}
}
