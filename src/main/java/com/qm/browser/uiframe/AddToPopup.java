/*
 * Shows a small popup list of "add to" targets (bookmark, shortcut and, when a config flag is on,
 * navigation) and reports the tapped row to an AddToListener. The constructor inflates the layout
 * and reads the flag once to choose the two- or three-row menu. It then wraps the content in a
 * focusable PopupWindow that show places at absolute coordinates. onItemClick maps row positions
 * back to callbacks using the same flag, so the row order in the build methods and the switch
 * cases must stay in step. A listener has to be set before the popup is shown, because every tap
 * calls it.
 */
package com.qm.browser.uiframe;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;

public class AddToPopup implements AdapterView.OnItemClickListener {
	private View contentView;
	private Context context;
	private AddToListener listener;
	private PopupWindow popupWindow;
	private ListView listView;
	/**
	 * Read once in the constructor; it decides both how many rows the adapter gets and how click
	 * positions are mapped, so the two agree for the popup's whole lifetime.
	 */
	private boolean useExtendedMenu;

	public AddToPopup(Context context) {
		this.context = context;
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentView = factory.inflate(R.layout.popupwindow_addto, null,
				false);
		
		this.listView = ((ListView) this.contentView
				.findViewById(R.id.addto_listview));
		//hide the divider of listview
		this.listView.setDivider(null);
		this.listView.setOnItemClickListener(this);
		// The flag read here selects the three-row menu with navigation in the middle; when it is
		// off only the bookmark and shortcut rows appear.
		this.useExtendedMenu = ConfigManager
				.isFeatureEnabled(4);
		if (this.useExtendedMenu) {
			buildExtendedMenu();
		} else {
			buildBasicMenu();
		}
		// Both sizes wrap the content; the transparent background lets the window handle outside
		// taps and the back key while it is focusable.
		this.popupWindow = new PopupWindow(this.contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(false);
		this.popupWindow.setTouchable(true);
		this.popupWindow.update();
	}

	/**
	 * Rows are bookmark, navigation and shortcut, matching positions 0, 1 and 2 in onItemClick;
	 * titles and icons are parallel arrays indexed by the same position.
	 */
	private void buildExtendedMenu() {
		int[] addToTitles = { R.string.addto_bookmark_text,
				R.string.addto_navigation_text, R.string.addto_shortcut_text};
		int[] addToIconIds = { R.drawable.addto_bookmark,
				R.drawable.addto_navigation, R.drawable.addto_shortcut };
		AddToAdapter adapter = new AddToAdapter(addToTitles, addToIconIds);
		this.listView.setAdapter(adapter);
	}

	/**
	 * Two rows only: bookmark at 0 and shortcut at 1, which is why the basic branch of onItemClick
	 * maps position 1 to the shortcut callback.
	 */
	private void buildBasicMenu() {
		int[] addToTitles = { R.string.addto_bookmark_text,
				R.string.addto_shortcut_text };
		int[] addToIconIds = { R.drawable.addto_bookmark,
				R.drawable.addto_shortcut };
		AddToAdapter adapter = new AddToAdapter(addToTitles, addToIconIds);
		this.listView.setAdapter(adapter);
	}

	public boolean isShowing() {
		return this.popupWindow.isShowing();
	}

	public void setListener(AddToListener listener) {
		this.listener = listener;
	}

	/**
	 * Because of the TOP|LEFT gravity, x and y are offsets from the top-left of the window that
	 * holds parent.
	 */
	public void show(View parent, int x, int y) {
		this.popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, x, y);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dismissing first means the popup is already gone by the time the listener's handler
		// runs.
		this.popupWindow.dismiss();
		if (this.useExtendedMenu) {
			// Example: with the extended menu, tapping the second row (position 1) calls
			// onNavigationSelected; in the basic menu the same position calls onShortcutSelected.
			switch (position) {
			case 0:
				this.listener.onBookmarkSelected();
				break;
			case 1:
				this.listener.onNavigationSelected();
				break;
			case 2:
				this.listener.onShortcutSelected();
			}
		} else if (!this.useExtendedMenu) {
			switch (position) {
			case 0:
				this.listener.onBookmarkSelected();
				break;
			case 1:
				this.listener.onShortcutSelected();
			}
		}
	}

	public static abstract interface AddToListener {
		public abstract void onBookmarkSelected();

		public abstract void onNavigationSelected();

		public abstract void onShortcutSelected();
	}

	/**
	 * Feeds the ListView from two parallel resource-id arrays. The row count is the title array's
	 * length, so the icon array needs at least as many entries. getItem and getItemId return
	 * placeholders, so clicks are identified by position alone.
	 */
	public class AddToAdapter extends BaseAdapter {
		private int[] icons;
		private int[] titles;

		public AddToAdapter(int[] titles, int[] icons) {
			this.titles = titles;
			this.icons = icons;
		}

		public int getCount() {
			return this.titles.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		/**
		 * Each call inflates a new row and fills its icon and title from the arrays at this
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater factory = (LayoutInflater) AddToPopup.this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View container = factory.inflate(R.layout.popupwindow_addto_item,
					null);
			ImageView icon = (ImageView) container
					.findViewById(R.id.addto_item_img);
			TextView text = (TextView) container
					.findViewById(R.id.addto_item_text);
			ImageView line = (ImageView) container
					.findViewById(R.id.addto_item_line);
			icon.setBackgroundResource(this.icons[position]);
			text.setText(this.titles[position]);
			// no separator under the last item
			if (position == this.titles.length - 1) {
				line.setVisibility(View.INVISIBLE);
			}
			return container;
		}
	}
}
