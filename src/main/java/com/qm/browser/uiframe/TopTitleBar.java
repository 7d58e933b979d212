/*
 * Address bar view made of an autocomplete address field, a bookmark button and a go button. The
 * go button's icon follows a mode (0 go, 1 reload, 2 stop), and all images follow either the
 * default or the skin theme. Clicks, focus changes, keys and text edits on the children are
 * forwarded to a TopTitleBarListener, with the go click carrying the current mode, so the listener
 * must be set before any interaction. updateState maps a PageState to a title and a mode, and
 * setSkinMode reapplies the theme images for the current mode.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.statistics.StatisticsManager;

public class TopTitleBar extends LinearLayout implements View.OnClickListener,
		View.OnFocusChangeListener, View.OnKeyListener {
	private Context context;
	private RelativeLayout container;
	private ImageView bookmarkButton;
	private ImageView goButton;
	private AutoCompleteTextView addressView;
	/**
	 * Starts at 0, so the setButtonState(0) call in the constructor returns at once; the initial
	 * go image then comes from the theme method called later.
	 */
	private int mode = 0;
	private TopTitleBarListener listener;
	private int skinMode;
	/**
	 * Reports the whole text after every change, including changes made by setTitle, so
	 * programmatic updates reach the listener too.
	 */
	private TextWatcher addressWatcher = new TextWatcher() {
		public void afterTextChanged(Editable editable) {
			listener.onAddressEdited(TopTitleBar.this, editable);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public TopTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.container = ((RelativeLayout) factory.inflate(
				R.layout.top_title_bar, null));
		this.bookmarkButton = ((ImageView) this.container
				.findViewById(R.id.top_title_bar_bookmark_button));
		this.bookmarkButton.setOnClickListener(this);
		this.goButton = ((ImageView) this.container
				.findViewById(R.id.top_title_bar_go_button));
		this.goButton.setOnClickListener(this);
		
		// This early call only works because mode already equals 0 and it returns before touching
		// addressView, which is still null at this point.
		setButtonState(0);
		this.addressView = ((AutoCompleteTextView) this.container
				.findViewById(R.id.top_title_bar_text_view));
		// Suggestions start after one typed character.
		this.addressView.setThreshold(1);
		this.addressView.setCompoundDrawablePadding(5);
		this.addressView.setOnFocusChangeListener(this);
		this.addressView.setOnKeyListener(this);		
		this.addressView.setOnClickListener(this);
		// With the field not focusable, a tap arrives as a click in onClick instead of starting
		// text entry.
		this.addressView.setFocusable(false);
		this.addressView.addTextChangedListener(this.addressWatcher);
		this.skinMode = ConfigManager.getSkinCurrentId(0);
		// skin id 0 is the built-in default look
		if (this.skinMode == 0) {
			applyDefaultTheme();
		} else {
			applySkinTheme();
		}
		addView(this.container);
		
	}

	/**
	 * Returns early when the mode is unchanged, so repeated updateState calls do not reset the
	 * images. Stop mode (2) disables the field during a load, and reload mode (1) also clears the
	 * field's compound drawables.
	 */
	public void setButtonState(int type) {
		if (this.mode == type) {
			return;
		}
		this.mode = type;
		if (this.mode == 0) {
			if (this.skinMode != 0) {
				this.goButton.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
			} else {
				this.goButton.setImageResource(R.drawable.title_bar_go_btn_bg);
			}
			this.addressView.setEnabled(true);
		} else if (mode == 2) {
			if (this.skinMode != 0) {
				this.goButton.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
			} else {
				this.goButton.setImageResource(R.drawable.title_bar_stop_btn_bg);
			}
			this.addressView.setEnabled(false);
		} else if (this.mode == 1) {
			if (this.skinMode != 0) {
				this.goButton.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
			} else {
				this.goButton.setImageResource(R.drawable.title_bar_reload_btn_bg);
			}
			this.addressView.setEnabled(true);
			this.addressView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
		}
	}

	/**
	 * Only a change of skin id reapplies the theme; any non-zero id uses the skin images.
	 */
	public void setSkinMode(int skinMode) {
		if (skinMode == this.skinMode) {
			return;
		}
		this.skinMode = skinMode;
		if (this.skinMode != 0) {
			applySkinTheme();
		} else {
			applyDefaultTheme();
		}
	}

	/**
	 * Also sets the go image for the current mode, because the theme can change without
	 * setButtonState running.
	 */
	public void applyDefaultTheme() {
		this.container.setBackgroundResource(R.color.home_page_backgroup);
		this.bookmarkButton.setImageResource(R.drawable.title_bar_bookmark_btn_bg);
		if (this.mode == 0) {
			this.goButton.setImageResource(R.drawable.title_bar_go_btn_bg);
		}
		if (this.mode == 2) {
			this.goButton.setImageResource(R.drawable.title_bar_stop_btn_bg);
		}
		if (this.mode == 1) {
			this.goButton.setImageResource(R.drawable.title_bar_reload_btn_bg);
		}
	}

	public void applySkinTheme() {
		this.container.setBackgroundResource(R.drawable.skin_title_bg);
		this.bookmarkButton.setImageResource(R.drawable.title_bar_bookmark_btn_bg_skin);
		if (this.mode == 0) {
			this.goButton.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
		}
		if (this.mode == 2) {
			this.goButton.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
		}
		if (this.mode == 1) {
			this.goButton.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
		}
	}

	/**
	 * Example: a finished page of type 1 gives mode 0 (go), a finished page of another type gives
	 * mode 1 (reload), and progress below 100 with loading still set gives mode 2 (stop). The
	 * title is set first, which also fires the text watcher.
	 */
	public void updateState(PageState pageState) {
		boolean loading = pageState.isLoading();
		setTitle(pageState.getTitle());
		if (loading) {
			setButtonState(2);
		}
		if (!loading) {
			if (pageState.getType() == 1) {
				setButtonState(0);
			} else {
				setButtonState(1);
			}
		}
	}

	public String getTitle() {
		return this.addressView.getText().toString();
	}

	public IBinder getTitleWindowToken() {
		return this.addressView.getWindowToken();
	}

	/**
	 * The go button reports the current mode so the listener can tell go, reload and stop apart.
	 * Bookmark and address clicks also record a statistics event after the callback.
	 */
	public void onClick(View v) {
		if (v == this.bookmarkButton) {
			this.listener.onBookmarkClicked(this);
			StatisticsManager.getDefaultInstance().recordEvent(
					10, 1, null, 1);
		}
		if (v == this.goButton) {
			this.listener.onGoButtonClicked(this, this.mode);
		}
		if (v == this.addressView) {
			this.listener.onAddressClicked(this);
			StatisticsManager.getDefaultInstance().recordEvent(
					10, 2, null, 1);
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (v == this.addressView) {
			this.listener.onAddressFocusChanged(this, hasFocus);
		}
	}

	/**
	 * Keys on any other view are not consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == this.addressView) {
			return this.listener.onAddressKey(this, v, keyCode, event);
		}
		return false;
	}

	/**
	 * The comparison trims the title, so the tip with surrounding spaces still counts; any other
	 * title, including null, is drawn black.
	 */
	public void setTitle(String title) {
		// the input tip is drawn grey, real text black
		if ((title != null)&& (title.trim().equals(this.context.getResources().getString(R.string.urlInputTextTip)))) {
			// This int is the ARGB colour 0xFFBBBBBB.
			this.addressView.setTextColor(-4473925);
		} else {
			this.addressView.setTextColor(Color.BLACK);
		}
		this.addressView.setText(title);
	}

	public void setTopTitleBarListener(TopTitleBarListener listener) {
		this.listener = listener;
	}

	public static abstract interface TopTitleBarListener {
		public abstract void onAddressClicked(TopTitleBar titleBar);

		public abstract void onGoButtonClicked(TopTitleBar titleBar,
				int mode);

		public abstract void onBookmarkClicked(TopTitleBar titleBar);

		public abstract void onAddressFocusChanged(
				TopTitleBar titleBar, boolean hasFocus);

		public abstract void onAddressEdited(TopTitleBar titleBar,
				Editable editable);

		public abstract boolean onAddressKey(TopTitleBar titleBar,
				View v, int keyCode, KeyEvent event);
	}
}
