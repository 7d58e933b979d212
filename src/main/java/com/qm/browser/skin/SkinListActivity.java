/*
 * Screen for choosing a skin from a grid. onCreate starts the app session, registers itself as
 * SkinManager's grid listener, and themes itself with the current wallpaper when the skin id is
 * not 0. It then fills the grid and starts SkinManager's update. A tap selects a skin through
 * SkinManager, whose callbacks onRefreshGridView and onSetWallpaper hand their work to the UI
 * thread. Leaving by the back button or the back key records a statistics event when the skin
 * changed during the visit.
 */
package com.qm.browser.skin;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.tools.BrowserUtils;

//皮肤管理视图
public class SkinListActivity extends Activity implements SkinGridListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while a live screen exists.
	 */
	public static SkinListActivity INSTANCE;
	private GridView mGridView;

	private SkinGridAdapter mAdapter;
	private ImageView mBack;
	private RelativeLayout mLayout;
	private RelativeLayout mTitle;
	private RelativeLayout mTool;
	private FrameLayout mContent;
	/**
	 * The skin id when the screen opened, compared on exit to decide whether a change is recorded.
	 */
	private int originalId;

	private void fillData() {
		// 实例化SkinGridAdapter
		mAdapter = new SkinGridAdapter(SkinListActivity.this);
		// 设置Adapter
		mGridView.setAdapter(mAdapter);
		// The update starts after the adapter exists, because onRefreshGridView dereferences
		// mAdapter.
		SkinManager.getInstance().startUpdate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();
		// 去除标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 加载布局文件
		setContentView(R.layout.skinmanager_activity);
		INSTANCE = this;
		// 资源申明
		mLayout = (RelativeLayout) findViewById(R.id.skin_manager_layout);
		mTitle = (RelativeLayout) findViewById(R.id.skin_manager_title);
		mTool = (RelativeLayout) findViewById(R.id.skin_manager_toolbar);
		mContent = (FrameLayout) findViewById(R.id.skin_grid_content);
		mGridView = (GridView) findViewById(R.id.skin_manager_gridview);
		mBack = (ImageView) findViewById(R.id.skin_manager_back);

		// Registered before fillData so callbacks triggered by startUpdate reach this screen.
		SkinManager.getInstance().setGridListener(this);
		BrowserUtils.applyBrightness(this);
		// 当前不是默认皮肤时显示皮肤背景
		originalId = ConfigManager.getSkinCurrentId(0);
		if (originalId != 0) {
			Bitmap currentBitmap = SkinManager.getInstance().getCurrentBitmap();
			BitmapDrawable background = new BitmapDrawable(currentBitmap);
			mLayout.setBackgroundDrawable(background);
			mTitle.setBackgroundResource(R.drawable.skin_title_bg);
			mTool.setBackgroundResource(R.drawable.skin_tool_bg);
			mBack.setImageDrawable(getResources()
					.getDrawable(
							R.drawable.tool_bar_prev_btn_bg_skin));
			mContent.setBackgroundResource(R.drawable.skin_mid);
		}

		fillData();

		mBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int currentId = SkinManager.getInstance().getCurrentSkinId();
				if (originalId != currentId) {
					// Records the new skin id only when it differs from the one at opening.
					StatisticsManager.getDefaultInstance().recordEvent(
							16, 2,
							currentId + "", 1);
				}
				finish();
			}
		});

		// 设置点击事件
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// 更新皮肤
					SkinManager.getInstance().selectSkin(position);
				} catch (Exception e) {
					Toast.makeText(SkinListActivity.this,
							R.string.skin_add_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void onDestroy() {
		// Resetting SkinManager before clearing INSTANCE stops callbacks from reaching a destroyed
		// activity.
		SkinManager.getInstance().reset();
		INSTANCE = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key repeats the back-button logic and then also passes the event on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int currentId = SkinManager.getInstance().getCurrentSkinId();
			if (originalId != currentId) {
				StatisticsManager.getDefaultInstance().recordEvent(
						16, 2,
						currentId + "", 1);
			}

			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefreshGridView() {
		// SkinManager may call this off the UI thread, so the refresh of the adapter's data and
		// the redraw are both posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.refreshItems();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSetWallpaper() {
		// 在UI线程更改背景
		// 这里要加上try catch 防止出现异常
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-reads the configured id, so a switch back to skin 0 restores the plain
					// theme.
					if (ConfigManager.getSkinCurrentId(0) != 0) {
						Bitmap currentBitmap = SkinManager.getInstance()
								.getCurrentBitmap();
						// A missing bitmap leaves the current background unchanged.
						if (currentBitmap == null) {
							return;
						}
						BitmapDrawable background = new BitmapDrawable(
								currentBitmap);
						mLayout.setBackgroundDrawable(background);
						mTitle.setBackgroundResource(R.drawable.skin_title_bg);
						mTool.setBackgroundResource(R.drawable.skin_tool_bg);
						mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
						mContent.setBackgroundResource(R.drawable.skin_mid);
					} else {
						mLayout.setBackgroundResource(R.color.system_setting_bg_color);
						mTitle.setBackgroundResource(R.drawable.tabstyle_title_background);
						mTool.setBackgroundResource(R.color.tool_bar_bottom_color);
						mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg));
						mContent.setBackgroundResource(R.color.home_page_backgroup_null);
					}
				}
			});
			// Queued after the theme runnable, so the grid redraws after the background changes.
			onRefreshGridView();
		} catch (Resources.NotFoundException e) {
			Toast.makeText(SkinListActivity.this,
					getResources().getText(R.string.skin_download_error), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
	}

}
