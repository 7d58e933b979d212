/*
 * Feeds a ListView the browser settings screen as one flat list of five sections. getView maps a
 * list position to a section and a position inside it, using the per-section row counts in
 * itemCounts, and then calls one bind method per setting. Each bind method reads the current value
 * from ConfigManager, turns it into a label and icon resources, and hands them to bindItem.
 * bindItem decides how the row looks: a title row for local position 0, or a setting row whose
 * background depends on its place in the section. itemCounts needs at least five entries, since
 * getCount reads indices 0 to 4.
 */
package com.qm.browser.systemsetting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;

public class SystemSettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Scratch label shared by the bind methods. Each method that shows a summary assigns it just
	 * before calling bindItem, so no value is meant to carry from one row to the next.
	 */
	private String summary = null;
	/**
	 * Rows per section, each count including that section's title row. getView uses the running
	 * sums of these counts as section boundaries.
	 */
	private int[] itemCounts;
	/**
	 * Given as both the icon and the trailing image for title rows, which bindItem applies only
	 * when the local position is not 0.
	 */
	private int sectionBackground = R.color.home_page_backgroup_null;
	/**
	 * Chooses between the two row orders of section 0. Only API 11 and later include the image
	 * setting row.
	 */
	private boolean isApi11OrLater = false;

	public SystemSettingAdapter(Context context, int[] itemCounts) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.itemCounts = itemCounts;

		// HONEYCOMB is API level 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			isApi11OrLater = false;
		} else {
			isApi11OrLater = true;
		}
	}

	/**
	 * Resolves a VIEW intent for an http URL with MATCH_DEFAULT_ONLY. This app counts as default
	 * only when the resolved activity's package equals this app's own package name.
	 */
	private boolean isDefaultBrowser() {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.baidu.com"));
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		String packageName = resolveInfo.activityInfo.packageName;
		if (packageName == null || packageName.equals("")) {
			return false;
		}
		if (packageName.equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	private void bindBrightnessItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(R.string.PreferencesActivity_AdjustBrightnessPreferenceTitle);
		bindItem(holder, section, position, R.drawable.setting_item_brightness_set, name, false, "",
				R.drawable.setting_item_omit);
	}

	private void bindAboutItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(R.string.PreferencesActivity_AboutPreferenceTitle);
		bindItem(holder, section, position, R.drawable.setting_item_browser_about, name, false, "",
				R.drawable.setting_item_omit);
	}

	private void bindPrivacyItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(R.string.PreferencesActivity_PrivacyPreferenceTitle);
		bindItem(holder, section, position, R.drawable.setting_item_clear_records, name, false, "",
				R.drawable.setting_item_omit);
	}

	private void bindDefaultBrowserItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(
				R.string.PreferencesActivity_SetDefaultBrowserPreference);
		int backGroudRes = R.drawable.setting_item_checkbox_open;
		// The detected state is written into ConfigManager and then read back, so each bind of
		// this row refreshes the stored flag before choosing the open or closed checkbox.
		boolean bDefaultBrowser = isDefaultBrowser();
		ConfigManager.setBrowserSetAsDefault(bDefaultBrowser);
		if (!ConfigManager.isBrowserSetAsDefault(false)) {
			backGroudRes = R.drawable.setting_item_checkbox_close;
		}
		bindItem(holder, section, position, R.drawable.setting_item_browser_default, name, false, "", backGroudRes);
	}

	private void bindDefaultZoomItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomPreferenceTitle);
		// Falls back to the MEDIUM ZoomDensity name when nothing is stored, then turns the stored
		// name into a localized label.
		summary = ConfigManager.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString());
		if (summary.equals("CLOSE")) {
			summary = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomClose);
		} else {
			if (summary.equals("FAR")) {
				summary = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomFar);
			} else {
				summary = context.getResources().getString(R.string.PreferencesActivity_DefaultZoomClose);
			}
		}
		bindItem(holder, section, position, R.drawable.setting_item_text_size, name, false, summary,
				R.drawable.setting_item_more);
	}

	private void bindPluginsItem(ViewHolder holder, int section, int position) {
		int backGroudRes = R.drawable.setting_item_checkbox_open;
		String name = context.getResources().getString(R.string.PreferencesActivity_EnablePluginsTitle);
		// ECLAIR_MR1 is API 7. Up to that level, plugins are a plain boolean shown as a checkbox
		// with no summary. Later levels store a PluginState name shown as a label with a "more"
		// arrow, for example "OFF" maps to the always-off label, and an unset value defaults to
		// ON_DEMAND and maps to the on-demand label.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			summary = "";
			boolean bPlugins = ConfigManager.isBrowserEnablePluginsEclair(true);
			if (!bPlugins) {
				backGroudRes = R.drawable.setting_item_checkbox_close;
			}
		} else {
			summary = ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString());
			if (summary.equals("OFF")) {
				summary = context.getResources().getString(R.string.PreferencesActivity_PluginsAlwaysOff);
			} else if (summary.equals("ON")) {
				summary = context.getResources().getString(R.string.PreferencesActivity_PluginsAlwaysOn);
			} else {
				summary = context.getResources().getString(R.string.PreferencesActivity_PluginsOnDemand);
			}
			backGroudRes = R.drawable.setting_item_more;
		}
		bindItem(holder, section, position, R.drawable.setting_item_enable_plugins, name, false, summary,
				backGroudRes);
	}

	private void bindExitItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(R.string.PreferencesActivity_BrowserExitPreference);
		boolean bExitBrowser = ConfigManager.isBrowserEnableExit(true);
		int backGroudRes = R.drawable.setting_item_checkbox_open;
		if (!bExitBrowser) {
			backGroudRes = R.drawable.setting_item_checkbox_close;
		}
		bindItem(holder, section, position, R.drawable.setting_item_exit_browser, name, false, "", backGroudRes);
	}

	private void bindClearHistoryExitItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(
				R.string.PreferencesActivity_BrowserClearHisExitPreference);
		boolean bExitBrowser = ConfigManager.isBrowserExitClear(false);
		int backGroudRes = R.drawable.setting_item_checkbox_open;
		if (!bExitBrowser) {
			backGroudRes = R.drawable.setting_item_checkbox_close;
		}

		bindItem(holder, section, position, R.drawable.setting_item_clearhis_exit, name, false, "", backGroudRes);
	}

	/**
	 * Renders one row from its local position within a section. Position 0 shows only the title
	 * layout with strName. Any other position shows the setting row, with a top, middle or bottom
	 * background. For example, with itemCounts[section] = 5, position 1 gets the top background, 2
	 * and 3 the middle one, and 4 the bottom one with no divider. Because position 1 is tested
	 * first, a two-row section gives its only setting the top background and a divider.
	 */
	private void bindItem(ViewHolder holder, int section, int position, int iconRes, String strName,
			boolean newFunction, String summary, int viewImageRes) {
		if (position == 0) {
			holder.itemLayout.setVisibility(View.GONE);
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.titleText.setText(strName);
		} else {
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.titleLayout.setVisibility(View.GONE);
			holder.iconView.setBackgroundResource(iconRes);
			holder.nameText.setText(strName);
			ImageView newFunc = holder.newView;
			// Views are recycled, so the badge is always set: either the new-function drawable or
			// the transparent color that clears a badge left over from an earlier row.
			if (newFunction) {
				newFunc.setBackgroundResource(R.drawable.dialog_function_new);
			} else {
				newFunc.setBackgroundResource(R.color.home_page_backgroup_null);
			}
			holder.chooseText.setText(summary);
			holder.imageView.setBackgroundResource(viewImageRes);
			if (position == 1) {
				holder.itemLayout.setBackgroundResource(R.drawable.system_setting_item_bg_top);
			} else if (position == itemCounts[section] - 1) {
				holder.itemLayout.setBackgroundResource(R.drawable.system_setting_item_bg_bottom);
				holder.lineView.setBackgroundResource(R.color.home_page_backgroup_null);
				// Returning here skips the divider assignment below, so the last row of a section
				// keeps the cleared divider.
				return;
			} else {
				holder.itemLayout.setBackgroundResource(R.drawable.system_setting_item_bg_mid);
			}
			holder.lineView.setBackgroundResource(R.drawable.system_setting_item_bottom_line);
		}
	}

	private void bindImageSettingItem(ViewHolder holder, int section, int position) {
		boolean newFunction = false;
		// The badge shows while the stored value is 0, which is also the default when nothing is
		// stored.
		if (ConfigManager.getSystemImageNewFunction(0) == 0) {
			newFunction = true;
		}

		String name = context.getResources().getString(R.string.PreferencesActivity_ImageSettingPreferenceTitle);
		// Defaults to "100". The value "30" maps to the low label and "60" to the normal label.
		// Any other value, including the default, maps to the high label.
		summary = ConfigManager.getDefaultImageSetting("100");
		if (summary.equals("30")) {
			summary = context.getResources().getString(R.string.PreferencesActivity_ImageSettingLow);
		} else if (summary.equals("60")) {
			summary = context.getResources().getString(R.string.PreferencesActivity_ImageSettingNorm);
		} else {
			summary = context.getResources().getString(R.string.PreferencesActivity_ImageSettingHigh);
		}
		bindItem(holder, section, position, R.drawable.setting_item_image_setting, name, newFunction, summary,
				R.drawable.setting_item_more);
	}

	private void bindOverviewItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(
				R.string.PreferencesActivity_WithOverviewPreferenceTitle);
		int backGroudRes = R.drawable.setting_item_checkbox_open;

		boolean bOverview = ConfigManager.isBrowserLoadWithOverview(true);
		if (!bOverview) {
			backGroudRes = R.drawable.setting_item_checkbox_close;
		}
		bindItem(holder, section, position, R.drawable.setting_item_load_overview, name, false, "", backGroudRes);
	}

	/**
	 * 网络设置
	 */
	private void bindNetworkItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(R.string.PreferencesActivity_NetworkSettingTitle);
		bindItem(holder, section, position, R.drawable.setting_item_network_setting, name, false, "",
				R.drawable.setting_item_omit);
	}

	/**
	 * Only sections 0 to 3 have a title string. For section 4, name stays empty, so its title row
	 * shows no text.
	 */
	private void bindCategoryHeader(ViewHolder holder, int section, int position) {
		String name = "";
		switch (section) {
			case 0:
				name = context.getResources().getString(
						R.string.PreferencesActivity_BrowserSettingsCategoryTitle);
				break;
			case 1:
				name = context.getResources().getString(
						R.string.PreferencesActivity_PrivacySettingsCategoryTitle);
				break;
			case 2:
				name = context.getResources()
						.getString(R.string.PreferencesActivity_AdvancedSettingsCategoryTitle);
				break;
			case 3:
				name = context.getResources().getString(
						R.string.PreferencesActivity_AboutCategoryTitle);
				break;
		}
		bindItem(holder, section, position, sectionBackground, name, false, "", sectionBackground);
	}

	private void bindUpdateItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(
				R.string.PreferencesActivity_UpdataDetectionPreferenceTitle);
		bindItem(holder, section, position, R.drawable.setting_item_updata_check, name, false, "",
				R.drawable.setting_item_omit);
	}

	private void bindPasswordItem(ViewHolder holder, int section, int position) {
		String name = context.getResources().getString(
				R.string.PreferencesActivity_EnablePasswordsPreferenceTitle);
		// Defaults to true when unset. Only the summary text reflects the choice; the trailing
		// image is always the "more" arrow.
		boolean bEnablePassword = ConfigManager.isBrowserEnablePasswords(true);
		if (bEnablePassword) {
			summary = context.getResources().getString(R.string.PreferencesActivity_EnablePasswordsSave);
		} else {
			summary = context.getResources().getString(R.string.PreferencesActivity_EnablePasswordsNeverSave);
		}
		bindItem(holder, section, position, R.drawable.setting_item_password_save, name, false, summary,
				R.drawable.setting_item_more);
	}

	@Override
	public int getCount() {
		// Total rows across the five sections, title rows included.
		return itemCounts[0] + itemCounts[1] + itemCounts[2] + itemCounts[3] + itemCounts[4];
	}

	@Override
	public Object getItem(int position) {
		// No data object backs a row; getView derives everything from the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated once, and its child views are looked up and cached in a ViewHolder
		// kept as the view's tag. A recycled row reuses that holder and skips the findViewById
		// calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.system_setting_listview_item, null);
			holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.system_content_title_item);
			holder.titleText = (TextView) convertView.findViewById(R.id.system_content_title_text);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.system_content_listview_item);
			holder.iconView = (ImageView) convertView.findViewById(R.id.system_content_icon);
			holder.imageView = (ImageView) convertView.findViewById(R.id.system_content_img);
			holder.nameText = (TextView) convertView.findViewById(R.id.system_content_name);
			holder.newView = (ImageView) convertView.findViewById(R.id.system_content_new);
			holder.chooseText = (TextView) convertView.findViewById(R.id.system_content_choose);
			holder.lineView = (ImageView) convertView.findViewById(R.id.system_content_line2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Section 0 spans global positions 0 to itemCounts[0] - 1. Its switch handles five local
		// rows on API 11 and later and four before that, so itemCounts[0] must match. A position
		// past the handled cases falls to default and leaves the recycled view's old content in
		// place.
		if (position < itemCounts[0]) {
			if (isApi11OrLater) {
				switch (position) {
					case 0:
						bindCategoryHeader(holder, 0, position);
						break;
					case 1:
						bindDefaultZoomItem(holder, 0, position);
						break;
					case 2:
						bindImageSettingItem(holder, 0, position);
						break;
					case 3:
						bindBrightnessItem(holder, 0, position);
						break;
					case 4:
						bindDefaultBrowserItem(holder, 0, position);
						break;
					default:
						break;
				}
			} else {
				switch (position) {
					case 0:
						bindCategoryHeader(holder, 0, position);
						break;
					case 1:
						bindDefaultZoomItem(holder, 0, position);
						break;
					case 2:
						bindBrightnessItem(holder, 0, position);
						break;
					case 3:
						bindDefaultBrowserItem(holder, 0, position);
						break;
					default:
						break;
				}
			}
		} else if (position >= itemCounts[0] && position < itemCounts[0] + itemCounts[1]) {
			// Converts to a local position before the switch. For example, with itemCounts[0] = 5,
			// global position 7 becomes local 2 and binds the password row.
			position -= itemCounts[0];
			switch (position) {
				case 0:
					bindCategoryHeader(holder, 1, position);
					break;
				case 1:
					bindPrivacyItem(holder, 1, position);
					break;
				case 2:
					bindPasswordItem(holder, 1, position);
					break;
				case 3:
					bindClearHistoryExitItem(holder, 1, position);
					break;
				case 4:
					bindExitItem(holder, 1, position);
					break;
				default:
					break;
			}
		} else if (position >= itemCounts[0] + itemCounts[1]
				&& position < itemCounts[0] + itemCounts[1] + itemCounts[2]) {
			// Subtracts the first two section sizes. For example, with counts {5, 5, 4, ...},
			// global position 12 becomes local 2 and binds the plugins row.
			position = position - itemCounts[0] - itemCounts[1];
			switch (position) {
				case 0:
					bindCategoryHeader(holder, 2, position);
					break;
				case 1:
					bindNetworkItem(holder, 2, position);
					break;
				case 2:
					bindPluginsItem(holder, 2, position);
					break;
				case 3:
					bindOverviewItem(holder, 2, position);
					break;
				default:
					break;
			}
		} else if (position >= itemCounts[0] + itemCounts[1] + itemCounts[2]
				&& position < itemCounts[0] + itemCounts[1] + itemCounts[2] + itemCounts[3]) {
			// Subtracts the first three section sizes. Local 0 is the title, 1 the update check
			// and 2 the about row.
			position = position - itemCounts[0] - itemCounts[1] - itemCounts[2];
			switch (position) {
				case 0:
					bindCategoryHeader(holder, 3, position);
					break;
				case 1:
					bindUpdateItem(holder, 3, position);
					break;
				case 2:
					bindAboutItem(holder, 3, position);
					break;
				default:
					break;
			}
		} else {
			// Every position past the first four sections is bound as the section 4 title at local
			// position 0. bindItem therefore shows only the title layout, which has empty text.
			bindCategoryHeader(holder, 4, 0);
		}
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row. The title fields serve title rows, and the
	 * remaining fields serve setting rows, with bindItem toggling between the two layouts.
	 */
	public final class ViewHolder {
		public RelativeLayout titleLayout;
		public RelativeLayout itemLayout;
		public ImageView iconView;
		public ImageView imageView;
		public ImageView newView;
		public ImageView lineView;
		public TextView nameText;
		public TextView titleText;
		public TextView chooseText;
	}
}
