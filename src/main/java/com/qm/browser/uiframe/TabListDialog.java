/*
 * Shows open tabs as one horizontally scrolling row of thumbnail tiles in a popup at the bottom of
 * a parent view. The owner must call setCallback and setTabIds before show. Titles, thumbnails and
 * highlight come from the callback, and tile clicks, close buttons and the add button report back
 * to it. While the popup shows, the callback is told the rest of the UI is not interactive, and
 * that is restored on any dismiss. Dismissing clears the adapter's ids, so setTabIds must run
 * again before the next show. The inner TabAdapter changes the dialog's grid, counter and scroll
 * view directly when a tab is closed.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.utils.DisplayUtils;

import java.util.ArrayList;

public class TabListDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Implemented by the owner of the dialog, and each long is a tab id.
	 */
	public interface TabListCallback {
		public Bitmap getThumbnail(long tabId);
		public String getTabTitle(long tabId);
		public void selectTab(long tabId);
		public void removeTab(long tabId);
		public boolean addTab();

		// Is the given tab the current tab?
		public boolean isCurrentTab(long tabId);

		public void setInteractive(boolean interactive);
	}

	private HorizontalScrollView scrollView = null;
	private LinearLayout contentLayout = null;
	private GridView gridView = null;
	private PopupWindow popupWindow = null;
	private RelativeLayout menuBar = null;
	private ImageButton addTabButton = null;
	private ImageView pagesButton = null;
	private TextView pageNumber = null;

	private TabAdapter adapter = null;
	private TabListCallback callback = null;
	private Context context = null;
	/**
	 * Set when addTab succeeds, and used up by the next show, which scrolls to the newest tile.
	 */
	private boolean scrollOnShow = false;
	/**
	 * Tiles at or after this position play the slide-in animation. show resets it to 7, and
	 * closing a tab sets it to that tab's position.
	 */
	private int selectedPosition = 7;

	public TabListDialog(Context context) {
		this.context = context;

		LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentLayout = (LinearLayout) inflater.inflate(R.layout.tab_list_dialog, null);
		scrollView = (HorizontalScrollView)contentLayout.findViewById(R.id.tab_list_dialog_horizontal_scroll_view);
		gridView = (GridView)contentLayout.findViewById(R.id.tab_list_dialog_grid_view);
		// Transparent selector and background, so only the tile drawables mark selection.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setBackgroundColor(0);
		gridView.setColumnWidth(DisplayUtils.dip2px(context, 110f));
		gridView.setHorizontalSpacing(DisplayUtils.dip2px(context, 5f));
		gridView.setOnItemClickListener(this);

		// Full width and wrap height. Focusable so the popup takes key input such as Back.
		popupWindow = new PopupWindow(contentLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		popupWindow.update();
		// Runs on every dismissal path, so interactivity is restored however the popup closes; the
		// callback must be set by then.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				TabListDialog.this.callback.setInteractive(true);
			}
		});

		menuBar = (RelativeLayout)contentLayout.findViewById(R.id.tab_list_dialog_menu_bar);
		addTabButton = (ImageButton)contentLayout.findViewById(R.id.tab_list_dialog_add_tab_button);
		addTabButton.setOnClickListener(this);
		pagesButton = (ImageView)contentLayout.findViewById(R.id.tab_list_dialog_pages_button);
		pagesButton.setOnClickListener(this);
		pageNumber = (TextView)contentLayout.findViewById(R.id.tab_list_dialog_page_number);

		adapter = new TabAdapter(this.context);
	}

	/**
	 * Theme 0 uses the default toolbar look, and any other value uses the skin resources.
	 */
	public void setTheme(int theme) {
		if (theme == 0) {
			menuBar.setBackgroundResource(R.color.tool_bar_bottom_color);
			addTabButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_btn_add_new_window_drawable));
			pagesButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg));
			pageNumber.setTextColor(context.getResources().getColor(R.color.toolbar_window_font_style_colors));
		} else {
			menuBar.setBackgroundResource(R.drawable.skin_tool_bg);
			addTabButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_btn_add_new_window_drawable_skin));
			pagesButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg_skin));
			pageNumber.setTextColor(context.getResources().getColor(R.color.toolbar_window_font_style_colors_skin));
		}
	}

	public void dismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		adapter.clear();
	}

	public void scrollToEnd(final View scrollView, final View contentLayout) {
		// Wait a bit before scrolling
		final Handler handler = new Handler();
		// The 300 ms delay gives the grid time to be measured. Content 1100 px wide in a 720 px
		// viewport scrolls to 380; a narrower content width is clamped to 0.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (scrollView != null && contentLayout != null) {
					int scrollAmount = contentLayout.getMeasuredWidth() - scrollView.getWidth();
					if (scrollAmount < 0) {
						scrollAmount = 0;
					}

					scrollView.scrollTo(scrollAmount, 0);
				}
			}
		}, 300);

		// Cleared right away, even though the scroll itself runs later.
		scrollOnShow = false;
	}

	public void setTabIds(long[] tabs) {
		int count = tabs.length;
		// One row with a 110 dp column per tab: 5 tabs at density 2 give a grid 1100 px wide,
		// wider than the screen, so it scrolls.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dip2px(context, 110f) * count, LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(layoutParams);  
		gridView.setNumColumns(count);
		adapter.setItems(tabs);
		gridView.setAdapter(adapter);

		pageNumber.setText(String.valueOf(count));
	}

	public void setCallback(TabListCallback callback) {
		this.callback = callback;
	}

	public void show(View parent, int x, int y) {
		// Reset even when the popup is already showing and the call returns early.
		selectedPosition = 7;

		if (popupWindow.isShowing()) {
			return;
		}
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, x, y);
		callback.setInteractive(false);

		if (scrollOnShow) {
			scrollToEnd(scrollView, gridView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == addTabButton) {
			// Scroll to the end of the list the next time it is shown
			if (callback.addTab()) {
				this.scrollOnShow = true;
			}
			// Dismissed whether or not a tab was added.
			dismiss();
		} else if (v == pagesButton) {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long tabId) {
		// The id argument is the adapter's getItemId, which is the tab id itself.
		callback.selectTab(tabId);
		dismiss();
	}

	public class TabAdapter extends BaseAdapter {
		private Context context = null;
		private ArrayList<Long> tabIds = null;

		public TabAdapter(Context context) {
			this.context = context;
		}

		private void removeTab(long id) {
			// Detaching and reattaching the adapter makes the grid rebuild every tile after the id
			// is removed.
			gridView.setAdapter(null);
			tabIds.remove(Long.valueOf(id));
			gridView.setAdapter(this);
			pageNumber.setText(String.valueOf(tabIds.size()));
			// Closing the last tab closes the dialog.
			if (tabIds.size() == 0) {
				TabListDialog.this.dismiss();
			}
		}

		private void adjustColumns(int position) {
			try{
				// Counts how many 110 dp tiles fill the viewport: 720 / 220 = 3.27 rounds to 3.
				// When exactly that many tabs remain, the scroll goes back to the start and the
				// grid shrinks to fit them.
				int columns = Math.round((float)scrollView.getWidth() / (float)DisplayUtils.dip2px(context, 110f));
				if (tabIds.size() == columns) {
					scrollView.scrollTo(0, 0);  
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tabIds.size() * DisplayUtils.dip2px(context, 110f), LayoutParams.WRAP_CONTENT);
					gridView.setLayoutParams(layoutParams);  
					gridView.setNumColumns(tabIds.size());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void clear() {
			if (tabIds != null) {
				tabIds = null;
			}
		}

		public void setItems(long[] tabs) {
			if (tabIds == null) {
				tabIds = new ArrayList<Long>();
			}

			tabIds.clear();

			for (int i=0; i<tabs.length; i++) {
				tabIds.add(tabs[i]);
			}
		}

		@Override
		public int getCount() {
			return tabIds.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns 0 once clear has dropped the ids.
			return tabIds != null ? tabIds.get(position) : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (tabIds == null) {
				return null;
			}

			View view = convertView;    
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.tab_manager_item, null);
			}

			TextView titleView = (TextView)view.findViewById(R.id.tab_manager_item_text);
			ImageView closeView = (ImageView)view.findViewById(R.id.tab_manager_close);
			LinearLayout contentView = (LinearLayout)view.findViewById(R.id.tab_manager_item_content);
			LinearLayout onpressView = (LinearLayout)view.findViewById(R.id.tab_manager_item_onpress_bg);

			long tabId = tabIds.get(position);
			// Shows a 1-based index before the title, such as "3.News".
			titleView.setText((position + 1) + "." + callback.getTabTitle(tabId));
			// The id lives in the tag as a string because recycled views get a new listener with
			// each bind.
			closeView.setTag(String.valueOf(tabId));
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long id = Long.parseLong((String) v.getTag());
					// The callback removes the tab first, then the local list and the grid are
					// updated.
					callback.removeTab(id);
					removeTab(id);
					adjustColumns(position);
					selectedPosition = position;
				}
			});

			int id = R.drawable.tab_manager_normal_bg;

			// The current tab gets the pressed background and becomes the grid's selection.
			if (callback.isCurrentTab(tabId)) {
				// The current tab is selected
				gridView.setSelection(position);
				id = R.drawable.tab_manager_onpress_bg;
			}
			
			onpressView.setBackgroundResource(id);
			// The tab's thumbnail fills the tile as its background.
			contentView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), callback.getThumbnail(tabId)));

			if(position >= selectedPosition){
				// The tile starts one of its own widths to the right and slides into place over
				// 200 ms.
				Animation mAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				mAnimation.setDuration(200);
				view.setAnimation(mAnimation);
			}
			return view;
		}
	}
}
