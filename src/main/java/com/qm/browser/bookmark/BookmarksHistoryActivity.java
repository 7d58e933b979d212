/*
 * Hosts the bookmark list and the history list as two tabs, each with a custom indicator that
 * pairs a label with an underline image. onCreate prepares the session, applies the current skin
 * if its bitmap loads, adds both tabs and selects the bookmarks tab. On each tab change
 * onTabChanged sets the window title and calls updateTabBackground, which highlights the selected
 * label and shows only its underline. mSkinId chooses between skinned and default colors. It is
 * reset to 0 when the skin bitmap is missing, so later highlighting falls back to default colors.
 */
package com.qm.browser.bookmark;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.history.HistoryListActivity;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.tools.BrowserUtils;
import com.qm.browser.utils.CrashLogger;

public class BookmarksHistoryActivity extends TabActivity implements
		OnTabChangeListener {
	private TabHost mTabHost;
	RelativeLayout tabStyle1;
	RelativeLayout tabStyle2;
	private ImageView tabImage1;
	private ImageView tabImage2;
	private TextView text1;
	private TextView text2;

	/**
	 * Current skin id, where 0 means the default look.
	 */
	private int mSkinId = 0;

	/**
	 * Highlights whichever of the two tabs is current: tab 0 gives text1 the input color and shows
	 * tabImage1, any other tab does the same for text2, and the other label turns gray. With skin
	 * id 3 and tab 1 current, text2 gets input_text_color_skin, text1 gets default_gray and only
	 * tabImage2 shows. Each loop pass repeats the same settings.
	 */
	private void updateTabBackground() {
		for (int i = 0; i < (mTabHost.getTabWidget().getChildCount()); i++) {
			if (mTabHost.getCurrentTab() == 0) {
				if (mSkinId != 0) {
					text1.setTextColor(getResources().getColor(
							R.color.input_text_color_skin));
				} else {
					text1.setTextColor(getResources().getColor(
							R.color.input_text_color));
				}

				text2.setTextColor(getResources().getColor(
						R.color.default_gray));

				tabImage1.setVisibility(View.VISIBLE);
				tabImage2.setVisibility(View.INVISIBLE);
			} else {
				if (mSkinId != 0) {
					text2.setTextColor(getResources().getColor(
							R.color.input_text_color_skin));
				} else {
					text2.setTextColor(getResources().getColor(
							R.color.input_text_color));
				}
				text1.setTextColor(
						getResources().getColor(R.color.default_gray));
				tabImage2.setVisibility(View.VISIBLE);
				tabImage1.setVisibility(View.INVISIBLE);
			}

		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();

		CrashLogger.startCrashLogging(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmarks_history_activity);
		// Each indicator is inflated separately so the two tabs hold their own label and underline
		// views, which updateTabBackground changes later.
		tabStyle1 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tabstyle, null);
		text1 = (TextView) tabStyle1.findViewById(R.id.tab_labelrrrrr);
		tabImage1 = (ImageView) tabStyle1
				.findViewById(R.id.his_tab_bottom_imageview);
		text1.setText(R.string.Main_MenuShowBookmarks);

		tabStyle2 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tabstyle, null);
		text2 = (TextView) tabStyle2.findViewById(R.id.tab_labelrrrrr);
		tabImage2 = (ImageView) tabStyle2
				.findViewById(R.id.his_tab_bottom_imageview);
		text2.setText(R.string.Main_MenuShowHistory);

		mTabHost = getTabHost();

		// Apply the current skin, falling back to the default look if its bitmap is missing
		mSkinId = ConfigManager.getSkinCurrentId(0);
		if (mSkinId != 0) {
			Bitmap bitmap = SkinManager.getInstance().getCurrentBitmap();
			if (bitmap != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(
						getResources(), bitmap);
				mTabHost.setBackgroundDrawable(bitmapDrawable);
				tabStyle1.setBackgroundResource(R.drawable.skin_title_bg);
				tabImage1.setImageResource(R.drawable.his_tab_bottom_skin);
				tabStyle2.setBackgroundResource(R.drawable.skin_title_bg);
				tabImage2.setImageResource(R.drawable.his_tab_bottom_skin);

			} else {
				// Resetting to 0 also makes updateTabBackground use the default colors.
				mSkinId = 0;
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT)
						.show();
			}
		}

		// Create Bookmarks tab
		Intent intent = new Intent().setClass(this,
				BookmarksListActivity.class);
		TabSpec spec = mTabHost.newTabSpec("tab1");
		spec.setIndicator(tabStyle1);
		spec.setContent(intent);
		mTabHost.addTab(spec);

		// Create History tab
		Intent intent1 = new Intent().setClass(this, HistoryListActivity.class);
		TabSpec spec1 = mTabHost.newTabSpec("tab2");
		spec1.setIndicator(tabStyle2);
		spec1.setContent(intent1);
		mTabHost.addTab(spec1);

		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(0);

		// Applies the initial highlight directly instead of waiting for onTabChanged.
		updateTabBackground();

		BrowserUtils.applyBrightness(this);
	}

	@Override
	public void onTabChanged(String tabTag) {
		// Tag "tab1" leaves the title unchanged; "tab2" uses the history title, "weave" the weave
		// bookmarks title, and any other tag the app name.
		if (!tabTag.equals("tab1")) {
			setTitle(tabTag.equals("tab2") ? R.string.HistoryListActivity_Title
					: tabTag.equals("weave") ? R.string.WeaveBookmarksListActivity_Title
							: R.string.app_name);
		}

		updateTabBackground();
	}
}
