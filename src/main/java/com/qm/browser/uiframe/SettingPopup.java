/*
 * Builds a menu that pops up from the bottom of the screen. It holds two pages of four-column icon
 * grids in a ViewPager, "frequent" and "setting", which the user switches by tapping a tab or by
 * swiping. The constructor inflates the layout, builds both grids through initView and createGrid,
 * and wraps the root view in a PopupWindow. Each showPopup call first rewrites the toggle items
 * from ConfigManager. A tap on any item hides the popup, records a statistics event for most
 * items, and then calls the SettingMenuListener, so setActionListener must run before the first
 * tap. Two flags read from ConfigManager control the "new" badges, and they are written back as 1
 * once the user has seen them.
 */
package com.qm.browser.uiframe;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 底部弹出的更多功能设置菜单
 */
public class SettingPopup extends ViewPager.SimpleOnPageChangeListener implements View.OnClickListener{
	private Context context;
	private View rootView;
	/**
	 * This is created once in the constructor and reused by every showPopup and hidePopup call.
	 * Because it is focusable, key events go to its content, which the Menu-key listener relies
	 * on.
	 */
	private PopupWindow pw;
	private SettingMenuListener actionListener;
    private ViewPager contentPager;
    
    private RelativeLayout frequentTab;
    private TextView frequentText;
    private ImageView frequentImage;
    private GridView frequentGrid;
    
    private RelativeLayout settingTab;
    private TextView settingText;
    private ImageView settingImage;
    private ImageView settingNew;
    private GridView settingGrid;

	/**
	 * A value of 0 means the badge on the setting tab is shown. The first visit to page 1 sets it
	 * to 1 and saves it through ConfigManager, so the badge appears only once.
	 */
	private int settingNewFlag;
	/**
	 * A value of 0 means grid item 1 on the setting page (skin) shows the "new" image.
	 * markFeatureSeen sets it to 1 and saves it.
	 */
	private int featureNewFlag;

	public SettingPopup(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.setting_dailog, null);
		// All views must be looked up before initView runs, because initView writes to settingNew
		// and contentPager.
		contentPager = (ViewPager) rootView.findViewById(R.id.setting_content_viewPager);
		frequentTab = (RelativeLayout) rootView.findViewById(R.id.setting_title_oftenuse);
		frequentText = (TextView) rootView.findViewById(R.id.setting_title_oftenuse_text);
		frequentImage = (ImageView) rootView.findViewById(R.id.setting_title_oftenuse_img);
		settingTab = (RelativeLayout) rootView.findViewById(R.id.setting_title_setting);
		settingText = (TextView) rootView.findViewById(R.id.setting_title_setting_text);
		settingImage = (ImageView) rootView.findViewById(R.id.setting_title_setting_img);
		settingNew = (ImageView) rootView.findViewById(R.id.setting_title_setting_new);
		frequentTab.setOnClickListener(this);
		settingTab.setOnClickListener(this);
        initView();
        // The popup is as wide as the screen, and its height wraps the pager content.
        pw = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setFocusable(true);
		pw.setOutsideTouchable(false);
		pw.setTouchable(true);
		// This call applies the focus and touch flags that were just set on the popup.
		pw.update();
        setListenerForBackMenuKey(rootView);
	}

	/**
	 * Lets the hardware Menu key close the open popup. The content layout is made focusable,
	 * including in touch mode, so that it can hold focus and receive key events.
	 */
	private void setListenerForBackMenuKey(View view) {
        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.setting_content_dialog);
        dialog.setFocusableInTouchMode(true);
        dialog.setFocusable(true);
        dialog.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A repeat count of 0 limits this to the first press of the key. Returning true
                // consumes the event so that no other handler acts on it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                    if (pw.isShowing()) {
                        hidePopup();
                        return true;
                    }
                }
                return false;
            }
        });
	}

	private boolean isImageLoadEnabled() {
		return ConfigManager.isBrowserEnableImages(true);
	}

	private boolean isFullScreen() {
		return ConfigManager.isFullScreenMode(false);
	}

	private boolean isNightMode() {
		return ConfigManager.isBrowserModeNight(false);
	}

	private boolean isNoTrace() {
		return ConfigManager.isBrowserEnableNoTrace(false);
	}

    /**
     * The arrays are parallel: index i of the label, icon and badge arrays together form grid item
     * i. The lengths must match (8 for frequent, 6 for setting), because createGrid reads icons
     * and badges by label index. These indices are the positions used in the click switches, in
     * refreshMenuItems (frequent 3 and 5, setting 2 and 3) and in markFeatureSeen (setting 1), so
     * reordering an array means updating all of those.
     */
    private void initView() {
    	int[] frequentLabelIds = new int[] {
                R.string.setting_content_grid_setting_bookmark_history,
                R.string.setting_content_grid_setting_bookmark,
                R.string.setting_content_grid_setting_refresh,
                R.string.setting_content_grid_setting_image_enable,
                R.string.setting_content_grid_setting_download,
                R.string.setting_content_grid_setting_full_screen,
                R.string.setting_content_grid_setting_max_window,
                R.string.setting_content_grid_setting_exit
        };
        int[] frequentImageResIds = new int[] {
                R.drawable.menu_btn_history_drawable,
                R.drawable.menu_btn_add_history_drawable,
                R.drawable.menu_btn_refresh_drawable,
                R.drawable.menu_btn_image_enable_drawable,
                R.drawable.menu_btn_download_drawable,
                R.drawable.menu_btn_full_screen_drawable,
                R.drawable.menu_btn_share_drawable,
                R.drawable.menu_btn_exit_drawable
        };
        int[] settingLabelIds = new int[] {
                R.string.setting_content_grid_setting_more,
                R.string.setting_content_grid_setting_skin,
                R.string.setting_content_grid_setting_mode_night,
                R.string.setting_content_grid_setting_no_trace,
                R.string.setting_content_grid_setting_adjust_brightness,
                R.string.setting_content_grid_setting_feedback_enable
        };
        int[] settingImageResIds = new int[] {
                R.drawable.menu_btn_more_setting_drawable,
                R.drawable.menu_btn_wallpaper_manager_drawable,
                R.drawable.menu_btn_mode_night_drawable,
                R.drawable.menu_btn_no_trace_drawable,
                R.drawable.menu_btn_adjust_brightness_drawable,
                R.drawable.menu_btn_feedback_drawable
        };
		/*用于存放新功能图片,如有新功能,则将drawable.dialog_function_old改为对应的新功能图片*/
        int[] frequentNewResIds = new int[] {
        		R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old
        };
        int[] settingNewResIds = new int[] {
        		R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old,
				R.drawable.dialog_function_old
        };
		/*是否开启显示新功能标示*/
		settingNewFlag = ConfigManager.getDialogTitleNewFunction(0);
		// The setting-tab badge is only drawn here while the saved flag is still 0.
		if (settingNewFlag == 0) {
			settingNew.setBackgroundResource(R.drawable.setting_dialog_new);
		}
		featureNewFlag = ConfigManager.getDialogNewFunction(0);
		if (featureNewFlag == 0) {
			// Only the skin item (index 1) gets the "new" image. Every other cell keeps the "old"
			// image.
			settingNewResIds[1] = R.drawable.dialog_function_new;
		}
        // 构建好两个网格及其适配数据
        ArrayList<View> pagerGrids = new ArrayList<View>();
        // The frequent grid is added first, so it becomes page 0, and the setting grid becomes
        // page 1. Both onPageSelected and onClick depend on this order.
        frequentGrid = createGrid(frequentLabelIds, frequentImageResIds, frequentNewResIds);
        bindFrequentGridListener(frequentGrid);
        pagerGrids.add(frequentGrid);
        settingGrid = createGrid(settingLabelIds, settingImageResIds, settingNewResIds);
        bindSettingsGridListener(settingGrid);
        pagerGrids.add(settingGrid);
        // 构建页面适配器
        GridPagerAdapter pagerAdapter = new GridPagerAdapter(context, pagerGrids);
        contentPager.setAdapter(pagerAdapter);
        // This class itself is the page-change listener, so a swipe updates the tab styling
        // through onPageSelected.
        contentPager.setOnPageChangeListener(this);
        contentPager.setCurrentItem(0);
    }


    private void bindFrequentGridListener(GridView grid) {
    	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

           
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is hidden before the action runs, so it is already gone when the
                // listener opens another screen or exits. The switch positions match the indices
                // in frequentLabelIds, and only the refresh item records no event.
                hidePopup();
                switch (position){
	                case 0:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 1, null, 1);//点击成功，数量加1
	                	actionListener.openHistory();// 打开历史
	                	break;
	                case 1:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 2, null, 1);//点击成功，数量加1
	                	actionListener.addBookmark();//添加书签
	                	break;
	                case 2:
	                	actionListener.refreshPage();
	                	break;
	                case 3:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 3, null, 1);//点击成功，数量加1
	                	actionListener.toggleImageLoad();// 切换页面图片显示
	                	break;
	                case 4:
	                	StatisticsManager.getDefaultInstance().recordEvent(7, 5, null, 1);//点击成功，数量加1
	                	actionListener.openDownloads();// 打开下载
	                	break;
	                case 5:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 13, null, 1);//点击全屏，数量加1
	                	actionListener.toggleFullScreen();// 切换全屏
	                	break;
	                case 6:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 6, null, 1);//点击分享，数量加1
	                    actionListener.sharePage();
	                    break;
	                case 7:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 8, null, 1);//点击退出，数量加1
	                	actionListener.exitBrowser();// 退出应用
	                	break;
                }
            }
        });
	}

    private void bindSettingsGridListener(GridView grid) {
    	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The switch positions match the indices in settingLabelIds. Items 0 and 1 record
                // no statistics event.
                hidePopup();
                switch(position){
	                case 0:
	                    actionListener.openMoreSettings();
	                    break;
	                case 1:
						// The skin item's "new" image is cleared and saved before the skin
						// settings open.
						markFeatureSeen();
	                	actionListener.openSkinSettings();
	                	break;
	                case 2:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 10, null, 1);//点击夜间模式，数量加1
	                	actionListener.toggleNightMode();// 切换页面显示模式
	                	break;
	                case 3:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 11, null, 1);//点击无痕浏览，数量加1
	                    actionListener.toggleNoTrace();
	                    break;
	                case 4:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 12, null, 1);//点击调节亮度，数量加1
	                	actionListener.adjustBrightness();// 调节亮度
	                	break;
	                case 5:
	                	StatisticsManager.getDefaultInstance().recordEvent(11, 7, null, 1);//点击问题反馈，数量加1
	                	actionListener.openFeedback();// 打开问题反馈
	                	break;
                }
            }
        });
	}

    /**
     * Makes each toggle cell show the action that a tap would perform. For example, while images
     * are enabled, item 3 reads "disable images". SimpleAdapter.getItem returns the same HashMap
     * that createGrid put in the list, so writing to it and then calling notifyDataSetChanged
     * updates the cell on screen.
     */
    private void refreshMenuItems() {
    	if(isImageLoadEnabled()) {
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(3)).put("itemImage", R.drawable.menu_btn_image_disable_drawable);
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(3)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_image_disable));
    	} else {
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(3)).put("itemImage", R.drawable.menu_btn_image_enable_drawable);
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(3)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_image_enable));
    	}
    	// Item 5 works the same way: in full-screen mode it offers to exit full screen.
    	if(isFullScreen()) {
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(5)).put("itemImage", R.drawable.menu_btn_exit_full_screen_drawable);
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(5)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_exit_full_screen));
    	} else {
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(5)).put("itemImage", R.drawable.menu_btn_full_screen_drawable);
    		((HashMap<String, Object>)frequentGrid.getAdapter().getItem(5)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_full_screen));
    	}
    	((SimpleAdapter)frequentGrid.getAdapter()).notifyDataSetChanged();
    	// Setting item 2 offers day mode while night mode is on.
    	if(isNightMode()) {
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(2)).put("itemImage", R.drawable.menu_btn_mode_day_drawable);
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(2)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_mode_day));
    	}else{
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(2)).put("itemImage", R.drawable.menu_btn_mode_night_drawable);
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(2)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_mode_night));
    	}
    	
    	// Setting item 3 offers normal browsing while no-trace browsing is on.
    	if(isNoTrace()) {
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(3)).put("itemImage", R.drawable.menu_btn_trace_drawable);
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(3)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_trace));
    	}else{
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(3)).put("itemImage", R.drawable.menu_btn_no_trace_drawable);
    		((HashMap<String, Object>)settingGrid.getAdapter().getItem(3)).put("itemText", context.getResources().getString(R.string.setting_content_grid_setting_no_trace));
    	}
    	
    	((SimpleAdapter) settingGrid.getAdapter()).notifyDataSetChanged();
    }

    /**
     * There is one callback for each grid cell. The popup calls exactly one of them per tap,
     * always after it has hidden itself.
     */
    public interface SettingMenuListener {
    	void addBookmark();
        void refreshPage();
        void openHistory();

        void toggleImageLoad();

        void openDownloads();

        void toggleFullScreen();

        void openMoreSettings();

        void exitBrowser();

        void sharePage();

        void toggleNightMode();

        void toggleNoTrace();

        void adjustBrightness();

        void openFeedback();

        void openSkinSettings();
    }

    /**
     * The pages are the prebuilt grid views from initView. instantiateItem adds the existing view
     * to the pager and returns that view as the page key. destroyItem removes it again, so no view
     * is ever recreated.
     */
    private class GridPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private ArrayList<View> itemViews;

        public GridPagerAdapter(Context ctx, ArrayList<View> grids) {

            this.itemViews = grids;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(itemViews.get(position));

        }

        @Override
        public int getCount() {
            return itemViews.size();
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // The page key is the view itself, so the pager matches pages by identity.
            return container == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(itemViews.get(position));
            return itemViews.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page when the data set changes.
            return POSITION_NONE;//当执行notifyDataSetChanged时立即刷新页面
        }
    }

	/**
	 * Applies the same tab styling as onClick, so swiping and tapping give the same highlight. The
	 * badge check is guarded by the flag, so it saves 1 only on the first visit to page 1.
	 */
	@Override
	public void onPageSelected(int position) {
		if(position == 0){
            frequentText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
            frequentImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
            settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
            settingImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
		}
		if(position == 1){
            frequentText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
            frequentImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
            settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
            settingImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
			if(settingNewFlag == 0){
				settingNewFlag = 1;
				ConfigManager.setDialogTitleNewFunction(1);
				settingNew.setBackgroundResource(R.drawable.dialog_function_old);
			}
		}
		
	}
	
    /**
     * Builds a four-column grid backed by a SimpleAdapter. Eight items fill two rows of four, and
     * six items fill one full row and a row of two.
     */
    @TargetApi(9)
    public GridView createGrid(int[] labels, int[] icons, int[] newImages) {
    	GridView grid = new GridView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(lp);
        grid.setNumColumns(4);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        // setOverScrollMode exists only from API 9, so the call is guarded by a version check, and
        // @TargetApi declares that level.
        if (Build.VERSION.SDK_INT > 8) {
			grid.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		}
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Every item map uses the keys listed in the adapter's "from" array. SimpleAdapter binds
        // an int value to an ImageView as an image resource and a String to a TextView. This is
        // why refreshMenuItems must store resource ids and resolved strings.
        ArrayList<HashMap<String, Object>> gridItems = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < labels.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("itemImage", icons[i]);
            item.put("itemText", context.getResources().getString(labels[i]));
            item.put("itemNew", newImages[i]);
            gridItems.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(context, gridItems,
                R.layout.setting_dailog_item,
                new String[]{"itemImage", "itemText", "itemNew"}, new int[]{R.id.item_image,
                R.id.item_text, R.id.item_new});
        grid.setAdapter(adapter);

        return grid;
    }

	public void hidePopup(){
		// Calling this when the popup is not showing does nothing. Hiding the content before
		// dismissing is paired with showPopup, which makes it VISIBLE again before showing.
		if (pw.isShowing()) {
			pw.getContentView().setVisibility(View.INVISIBLE);
			pw.dismiss();
		}
	}
	
	/**
	 * A tap on a tab restyles both tabs and moves the pager. If the page actually changes,
	 * onPageSelected also runs and repeats the same styling.
	 */
	@Override
	public void onClick(View v) {
		if(v == frequentTab){
            frequentText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
            frequentImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
            settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
            settingImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
            contentPager.setCurrentItem(0);
		}
		if(v == settingTab){
            frequentText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_noselect));
            frequentImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_noselect));
            settingText.setTextColor(context.getResources().getColor(R.color.setting_dialog_title_color_select));
            settingImage.setBackgroundColor(context.getResources().getColor(R.color.setting_dialog_title_image_select));
            contentPager.setCurrentItem(1);
			if(settingNewFlag == 0){
				settingNewFlag = 1;
				ConfigManager.setDialogTitleNewFunction(1);
				settingNew.setBackgroundResource(R.drawable.dialog_function_old);
			}
		}
	}

	/**
	 * Because the saved value is 1, the next SettingPopup built by initView starts the skin item
	 * without the "new" image.
	 */
	public void markFeatureSeen() {
		featureNewFlag = 1;
		ConfigManager.setDialogNewFunction(1);
		((HashMap<String, Object>) settingGrid.getAdapter().getItem(1)).put("itemNew", R.drawable.dialog_function_old);
		((SimpleAdapter) settingGrid.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * 设置菜单事件监听器
	 * @param listener 菜单事件监听器
     */
	public void setActionListener(SettingMenuListener listener) {
		this.actionListener = listener;
	}

	/**
	 * 显示底部弹出菜单
	 * @param parent 父面板，用于PopupWindow挂载
     */
	public void showPopup(View parent, int x, int y){
		// An open popup is left as it is, so repeated calls do not refresh it or move it.
		if(pw.isShowing())
			return;
		refreshMenuItems();// 每次打开菜单都刷新菜单项，以便根据当前设置显示正确的默认值
		// Resetting to page 0 also restyles the tabs through onPageSelected when the last view was
		// page 1. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes the
		// pager re-place both grids.
		contentPager.setCurrentItem(0);
		contentPager.getAdapter().notifyDataSetChanged();
		pw.getContentView().setVisibility(View.VISIBLE);
		// The popup is anchored at the bottom centre of the parent's window, and x and y are
		// offsets from that point.
		pw.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,x,y);
	}

}
