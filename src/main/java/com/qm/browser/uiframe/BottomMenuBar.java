/*
 * A bottom toolbar view that inflates a layout with back, forward, setting, pages and home buttons
 * plus a tab count text, and passes clicks to a BottomMenuBarListener, which must be set before
 * any button is clicked. Each button image is chosen from skinMode (0 plain, otherwise skin) and
 * from the backEnabled, forwardEnabled and loading flags. While loading, the forward button shows
 * a stop image and its enabled state is frozen. updateState pushes a PageState into these flags,
 * and setSkinMode redraws every image from them.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.statistics.StatisticsManager;
import com.qm.browser.utils.DisplayUtils;

/**
 * 底部工具栏控件
 */
public class BottomMenuBar extends LinearLayout implements View.OnClickListener {
	/** 皮肤样式 */
	private int skinMode = 0;
	/** 退格 */
	private ImageButton backButton;
	/** 前进 */
	private ImageButton forwardButton;
	/** 设置 */
	private ImageButton settingButton;
	/** 窗口 */
	private ImageButton pagesButton;
	/** 主页 */
	private ImageButton homeButton;
	/** 工具条布局 */
	private LinearLayout bottomLayout;
	/**
	 * Shows the tab count set by updateState.
	 */
	private TextView pageNumberText;
	/**
	 * Both enabled flags start true so that the constructor's setXButtonEnabled(false) calls pass
	 * their unchanged-value guards and draw the disabled images.
	 */
	private boolean backEnabled = true, forwardEnabled = true, loading = false;
	private Context context;
	private BottomMenuBarListener listener;

	public BottomMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then given full width and an explicit 47 dp height.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bottom_menu_bar, null);
		int height = DisplayUtils.dipToPx(this.context, 47.0f);
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		layout.setLayoutParams(lp);
		bottomLayout = (LinearLayout) layout.findViewById(R.id.bottom_menu_bar_layout);
		backButton = (ImageButton) layout.findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		forwardButton = (ImageButton) layout.findViewById(R.id.forward_button);
		forwardButton.setOnClickListener(this);
		settingButton = (ImageButton) layout.findViewById(R.id.setting_button);
		settingButton.setOnClickListener(this);
		homeButton = (ImageButton) layout.findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		pagesButton = (ImageButton) layout.findViewById(R.id.pages_button);
		pagesButton.setOnClickListener(this);
		pageNumberText = (TextView) layout.findViewById(R.id.page_number);
		this.addView(layout);

		// Any nonzero stored skin id selects the skin images.
		skinMode = ConfigManager.getSkinCurrentId(0);
		if (skinMode != 0)
			this.applySkinTheme();
		else
			this.applyLightTheme();
		this.setBackButtonEnabled(false);
		this.setForwardButtonEnabled(false);
	}

	/**
	 * Draws the forward image from forwardEnabled and the skin, and ends the loading state.
	 */
	public void showForwardButton() {
		if (forwardEnabled) {
			if (skinMode != 0) {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
			} else {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
			}
		} else {
			if (skinMode != 0) {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
			} else {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable);
			}
		}
		loading = false;
	}

	/**
	 * Setting loading makes setForwardButtonEnabled ignore changes and makes a click report
	 * loading as true.
	 */
	public void showStopButton() {
		if (skinMode != 0) {
			forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg_skin);
		} else {
			forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg);
		}
		loading = true;
	}

	/**
	 * The setting button keeps its "new" image until onClick stores a nonzero toolbar flag; the
	 * bar background is left as the layout defines it.
	 */
	public void applyLightTheme() {
		if (ConfigManager.getToolbarNewFunction(0) == 0)
			settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_new);
		else
			settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
		pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg);
		homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg);
		// 工具栏的字体样式普通模式
		int normalFont = context.getResources().getColor(R.color.toolbar_window_font_style_colors);
		pageNumberText.setTextColor(normalFont);
	}

	public void applySkinTheme() {
		bottomLayout.setBackgroundResource(R.drawable.skin_tool_bg);
		settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
		pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg_skin);
		homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg_skin);
		// 工具栏的字体样式皮肤模式
		int skinFont = context.getResources().getColor(R.color.toolbar_window_font_style_colors_skin);
		pageNumberText.setTextColor(skinFont);
	}

	/**
	 * The order matters: the local loading shadows the field, and when not loading,
	 * showForwardButton clears the field first so the following setForwardButtonEnabled can apply;
	 * when loading, the stop image stays and forwardEnabled is left unchanged.
	 */
	public void updateState(PageState ps) {
		boolean loading = ps.isLoading();
		setBackButtonEnabled(ps.canGoBack());
		if (loading) {
			showStopButton();
		} else {
			showForwardButton();
		}
		setForwardButtonEnabled(ps.canGoForward());
		pageNumberText.setText(ps.getTabCount() + "");
	}

	/**
	 * Returns early for the current mode; otherwise redraws every image from the saved flags,
	 * including the stop image while loading.
	 */
	public void setSkinMode(int mode) {
		if (skinMode == mode)
			return;
		skinMode = mode;
		if (mode == 0) {
			// Unlike applyLightTheme, this resets the background to a plain color.
			bottomLayout.setBackgroundResource(R.color.tool_bar_bottom_color);
			settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
			pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg);
			homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg);
			int normalFont = context.getResources().getColor(R.color.toolbar_window_font_style_colors);
			pageNumberText.setTextColor(normalFont);
			if (backEnabled) {
				backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg);
			} else {
				backButton.setImageResource(R.drawable.ic_btn_prev_disable);
			}
			if (loading) {
				forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg);
			} else if (!forwardEnabled) {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable);
			} else {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
			}
		} else {
			bottomLayout.setBackgroundResource(R.drawable.skin_tool_bg);
			settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
			pagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg_skin);
			homeButton.setImageResource(R.drawable.tool_bar_home_btn_bg_skin);
			int skinFont = context.getResources().getColor(R.color.toolbar_window_font_style_colors_skin);
			pageNumberText.setTextColor(skinFont);
			if (backEnabled) {
				backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
			} else {
				backButton.setImageResource(R.drawable.ic_btn_prev_disable_skin);
			}
			if (loading) {
				forwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg_skin);
			} else if (!forwardEnabled) {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
			} else {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
			}
		}
	}

	/**
	 * Back is ignored while disabled; forward reports true while loading, false when enabled and
	 * not loading, and nothing otherwise.
	 */
	public void onClick(View v) {
		if (v == backButton && backEnabled)
			listener.onBackClick(this);
		if (v == forwardButton) {
			if (loading) {
				listener.onForwardClick(this, true);
			} else if (forwardEnabled)
				listener.onForwardClick(this, false);
		}
		if (v == settingButton) {
			listener.onSettingClick(this);
			// After this, applyLightTheme shows the normal setting image, and the image is
			// switched here at once.
			ConfigManager.setToolbarNewFunction(1);
			// 设置
			if (skinMode != 0) {
				settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
			} else {
				settingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
			}
		}
		if (v == pagesButton) {
			listener.onPagesClick(this);
			// Records a statistics event for each pages-button click.
			StatisticsManager.getDefaultInstance().recordEvent(10, 10, null, 1);
		}
		if (v == homeButton) {
			listener.onHomeClick(this);
		}
	}

	/**
	 * Images are redrawn only when the value changes.
	 */
	public void setBackButtonEnabled(boolean enabled) {
		if (backEnabled == enabled)
			return;
		backEnabled = enabled;
		if (enabled) {
			if (skinMode != 0) {
				backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
			} else {
				backButton.setImageResource(R.drawable.tool_bar_prev_btn_bg);
			}
		} else {
			if (skinMode != 0) {
				backButton.setImageResource(R.drawable.ic_btn_prev_disable_skin);
			} else {
				backButton.setImageResource(R.drawable.ic_btn_prev_disable);
			}
		}
	}

	public void setBottomMenuBarListener(BottomMenuBarListener listener) {
		this.listener = listener;
	}

	public void setForwardButtonEnabled(boolean enabled) {
		if (forwardEnabled == enabled)
			return;
		// While loading, the change is dropped and not kept for later.
		if (loading)
			return;
		forwardEnabled = enabled;
		if (enabled) {
			if (skinMode != 0) {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
			} else {
				forwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
			}
		} else {
			if (skinMode != 0) {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
			} else {
				forwardButton.setImageResource(R.drawable.ic_btn_next_disable);
			}
		}
	}

	/**
	 * In onForwardClick, loading is true when the button was showing the stop image.
	 */
	public interface BottomMenuBarListener {
		public abstract void onPagesClick(BottomMenuBar bar);

		public abstract void onForwardClick(BottomMenuBar bar, boolean loading);

		public abstract void onSettingClick(BottomMenuBar bar);

		public abstract void onHomeClick(BottomMenuBar bar);

		public abstract void onBackClick(BottomMenuBar bar);
	}
}
