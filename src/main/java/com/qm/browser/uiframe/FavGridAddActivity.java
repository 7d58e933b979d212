/*
 * Screen for adding a site to the favourites grid. The user types or picks a title and URL, then
 * taps Add, which passes them to a FavGridOperation taken from the launching intent. A TabHost
 * under the editor hosts a bookmarks list and a history list as child activities. Both get the
 * same SiteItemHandler plus two message codes, and send messages back that either fill the editor
 * fields or open an entry directly. The operation sits in a static field so the handler and the
 * click listener can reach it, and each onCreate replaces it.
 */
package com.qm.browser.uiframe;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.bookmark.BookmarksListActivity;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.history.HistoryListActivity;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tools.BrowserUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class FavGridAddActivity extends TabActivity {
	/**
	 * Static so that SiteItemHandler, a static nested class, can reach it without an activity
	 * reference. It is null when the intent carries no such extra; Add then does nothing and open
	 * requests are ignored.
	 */
	private static FavGridOperation favGridItemAddOperation;
	/**
	 * Message what codes the list activities send back: 1 fills the editor fields, 2 opens the URL
	 * and closes this screen.
	 */
	private static final int HANDLER_ITEM_SELECTED = 1;
	private static final int HANDLER_OPEN_ITEM = 2;
	private Button mAddButton;
	private EditText mEditTextAddress;
	private EditText mEditTextTitle;
	private TabHost mTabHost;
	private ImageView bookmarkTabSelector;
	private TextView bookmarkTabLabel;
	private ImageView historyTabSelector;
	private TextView historyTabLabel;

	/**
	 * Tab 0 is bookmarks. Whichever tab is current gets the input text colour and a visible
	 * underline, while the other gets grey text and a hidden underline.
	 */
	private void updateTabBackground(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			if (tabHost.getCurrentTab() == 0) {
				this.bookmarkTabLabel.setTextColor(getResources().getColor(
						R.color.input_text_color));
				this.historyTabLabel.setTextColor(getResources().getColor(
						R.color.default_gray));
				this.bookmarkTabSelector.setVisibility(View.VISIBLE);
				this.historyTabSelector.setVisibility(View.INVISIBLE);
			} else {
				this.historyTabLabel.setTextColor(getResources().getColor(
						R.color.input_text_color));
				this.bookmarkTabLabel.setTextColor(getResources().getColor(
						R.color.default_gray));
				this.historyTabSelector.setVisibility(View.VISIBLE);
				this.bookmarkTabSelector.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any views are built; the cast expects the extra to be a FavGridOperation,
		// and a missing extra leaves the field null.
		favGridItemAddOperation = (FavGridOperation) getIntent()
				.getSerializableExtra(
						"com.mellario.browser.favGridItemAddOperater");
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fav_grid_add_activity);
		this.mAddButton = ((Button) findViewById(R.id.fav_site_editor_button_add));
		this.mEditTextTitle = ((EditText) findViewById(R.id.fav_site_editor_edit_title));
		this.mEditTextAddress = ((EditText) findViewById(R.id.fav_site_editor_edit_url));
		this.mTabHost = ((TabHost) findViewById(android.R.id.tabhost));
		// a non-zero skin id means a custom skin is active
		if (ConfigManager.getSkinCurrentId(0) != 0) {
			// When the skin bitmap is missing, the default background stays and a toast tells the
			// user.
			Bitmap b = SkinManager.getInstance().getCurrentBitmap();
			if (b != null) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(), b);
				((RelativeLayout) findViewById(R.id.fav_site_editor))
						.setBackgroundDrawable(drawable);
			} else {
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
			}
		}
		// One handler instance goes to both tabs, so a selection from either list lands in the
		// same editor fields.
		SiteItemHandler siteItemHandler = new SiteItemHandler(this);
		LayoutInflater layoutInflater1 = LayoutInflater.from(this);
		// Each tab inflates its own indicator, so updateTabBackground can style its label and
		// underline independently.
		RelativeLayout tabIndicator1 = (RelativeLayout) layoutInflater1
				.inflate(R.layout.site_editor_tab_indicator, null);
		this.bookmarkTabLabel = ((TextView) tabIndicator1
				.findViewById(R.id.site_list_tab_label));
		this.bookmarkTabSelector = ((ImageView) tabIndicator1
				.findViewById(R.id.site_list_tab_bottom_imageview));
		this.bookmarkTabLabel.setText(getApplicationContext().getString(
				R.string.Main_MenuShowBookmarks));
		LayoutInflater layoutInflater2 = LayoutInflater.from(this);
		RelativeLayout tabIndicator2 = (RelativeLayout) layoutInflater2
				.inflate(R.layout.site_editor_tab_indicator, null);
		this.historyTabLabel = ((TextView) tabIndicator2
				.findViewById(R.id.site_list_tab_label));
		this.historyTabSelector = ((ImageView) tabIndicator2
				.findViewById(R.id.site_list_tab_bottom_imageview));
		this.historyTabLabel.setText(getApplicationContext().getString(
				R.string.Main_MenuShowHistory));
		Intent bookmarksInitalIntent = new Intent()
				.setClass(this, BookmarksListActivity.class);
		bookmarksInitalIntent.putExtra(
				"com.mellario.browser.SiteItemHandler", siteItemHandler);
		// The list activities are told which message codes to send.
		bookmarksInitalIntent
				.putExtra(
						"com.mellario.browser.OnItemSelected",
						HANDLER_ITEM_SELECTED);
		bookmarksInitalIntent.putExtra(
				"com.mellario.browser.OpenItem", HANDLER_OPEN_ITEM);
		// The tag "tab1" is what the change listener compares against. Adding this tab first makes
		// bookmarks index 0, which updateTabBackground relies on.
		TabHost.TabSpec tabBookmarks = this.mTabHost.newTabSpec("tab1");
		tabBookmarks.setIndicator(tabIndicator1);
		tabBookmarks.setContent(bookmarksInitalIntent);
		this.mTabHost.addTab(tabBookmarks);
		Intent historyInitalIntent = new Intent().setClass(this,
				HistoryListActivity.class);
		historyInitalIntent
				.putExtra(
						"com.mellario.browser.SiteItemHandler",
						siteItemHandler);
		historyInitalIntent
				.putExtra(
						"com.mellario.browser.OnItemSelected",
						HANDLER_ITEM_SELECTED);
		historyInitalIntent.putExtra(
				"com.mellario.browser.OpenItem", HANDLER_OPEN_ITEM);
		TabHost.TabSpec tabHistory = this.mTabHost.newTabSpec("tab2");
		tabHistory.setIndicator(tabIndicator2);
		tabHistory.setContent(historyInitalIntent);
		this.mTabHost.addTab(tabHistory);
		// Selecting tab 0 and styling it here gives the initial look, since the change listener is
		// only attached afterwards.
		this.mTabHost.setCurrentTab(0);
		updateTabBackground(this.mTabHost);
		this.mTabHost
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					// Neither tag check does anything; every change ends in a restyle for the new
					// current tab.
					public void onTabChanged(String tabId) {
						if (tabId.equals("tab1")) {
							;
						}
						if (tabId.equals("tab2")) {
							;
						}
						FavGridAddActivity.this
								.updateTabBackground(FavGridAddActivity.this.mTabHost);
					}
				});
		this.mAddButton.setOnClickListener(new View.OnClickListener() {
			// Checks run in order: operation present, then a non-blank URL, then a non-blank
			// title. Only the first check that fails shows its toast, so a blank URL and a blank
			// title together report only the URL.
			public void onClick(View view) {
				if (FavGridAddActivity.favGridItemAddOperation == null) {
					return;
				}
				String url = FavGridAddActivity.this.mEditTextAddress.getText()
						.toString();
				String title = FavGridAddActivity.this.mEditTextTitle.getText()
						.toString();
				if ((url != null) && (!url.trim().equals(""))) {
					if ((title != null) && (!title.trim().equals(""))) {
						// The result code picks the outcome. 0 means success: an event is
						// recorded, a toast shows and the screen closes. -1 shows the failure
						// message, and any other value shows the already-exists message. Example:
						// addRes 3 shows the exists toast and keeps the screen open.
						int addRes = FavGridAddActivity.favGridItemAddOperation
								.addFavorite(title, url);
						if (addRes == 0) {
							StatisticsManager.getDefaultInstance().recordEvent(
									12, 2,
									url, 1);
							// The success toast puts the title in double quotes before the
							// localized text; a title News gives "News" followed by that text.
							Toast.makeText(
									FavGridAddActivity.this
											.getApplicationContext(),
									"\"" + title
											+ "\""
											+ FavGridAddActivity.this
													.getString(
															R.string.custom_nav_add_success),
									Toast.LENGTH_SHORT).show();
							FavGridAddActivity.this.finish();
						} else {
							if (addRes == -1) {
								Toast.makeText(
										FavGridAddActivity.this
												.getApplicationContext(),
										FavGridAddActivity.this
												.getApplicationContext()
												.getString(
														R.string.custom_nav_add_fail),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										FavGridAddActivity.this
												.getApplicationContext(),
										FavGridAddActivity.this
												.getApplicationContext()
												.getString(
														R.string.custom_nav_add_exist),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(
								FavGridAddActivity.this.getApplicationContext(),
								FavGridAddActivity.this.getApplicationContext()
										.getString(
												R.string.custom_nav_add_text_title_toast),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							FavGridAddActivity.this.getApplicationContext(),
							FavGridAddActivity.this.getApplicationContext()
									.getString(
											R.string.custom_nav_add_text_address_toast),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		BrowserUtils.applyBrightness(this);
	}

	public static abstract interface FavGridOperation {
		public abstract int addFavorite(String title, String url);

		public abstract void openUrl(String url);
	}

	/**
	 * Receives messages from the hosted list activities. It holds the activity only through a weak
	 * reference, so a handler kept by those activities does not keep this screen alive after it is
	 * destroyed.
	 */
	private static class SiteItemHandler extends Handler implements
			Serializable {
		private static final long serialVersionUID = 1L;
		private final WeakReference<FavGridAddActivity> mFavGridAddActivityWRef;

		public SiteItemHandler(FavGridAddActivity activity) {
			this.mFavGridAddActivityWRef = new WeakReference<FavGridAddActivity>(
					activity);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ITEM_SELECTED:
				// The list side fills the keys EXTRA_ID_URL and EXTRA_ID_TITLE. An empty or
				// missing value leaves the matching field as it was, so picking an item with no
				// title keeps whatever the user typed.
				Bundle selection = msg.getData();
				if (selection != null) {
					String url = selection
							.getString("EXTRA_ID_URL");
					String title = selection
							.getString("EXTRA_ID_TITLE");
					if ((url != null) && (!url.equals(""))) {
						this.mFavGridAddActivityWRef
								.get().mEditTextAddress.setText(url);
					}
					if ((title != null) && (!title.equals(""))) {
						this.mFavGridAddActivityWRef
								.get().mEditTextTitle.setText(title);
					}
				}
				break;
			case HANDLER_OPEN_ITEM:
				Bundle b = msg.getData();
				// Open requests are dropped when the bundle or the operation is missing.
				if ((b != null) && (FavGridAddActivity.favGridItemAddOperation != null)) {
					String itemUrl = b
							.getString("EXTRA_ID_URL");
					// The EXTRA_URL_FROM value chooses which statistics event is recorded: HISTORY
					// gives one, and anything else, including a missing value, gives the other.
					if ("HISTORY".equals(b
							.getString("EXTRA_URL_FROM"))) {
						StatisticsManager.getDefaultInstance().recordEvent(
								9, 2,
								null, 1);
					} else {
						StatisticsManager.getDefaultInstance().recordEvent(
								9, 1,
								null, 1);
					}
					// The screen is finished before openUrl runs, so the URL is opened by the
					// operation while this activity closes.
					this.mFavGridAddActivityWRef.get()
							.finish();
					FavGridAddActivity.favGridItemAddOperation.openUrl(itemUrl);
				}
				break;
			}
			// Every message, handled or not, is also passed on to the base Handler.
			super.handleMessage(msg);
		}
	}
}
