package com.qm.browser.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qm.browser.config.ConfigManager;

public class AppStoreHelper {

	/**
	 * Stores whether an app store is installed: an app that opens market:// links.
	 */
	public static void syncAppStoreFlag(Context context) {
		// Only whether any activity resolves counts. Flags 0 also accepts activities that are not
		// the default.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		ConfigManager.setMopoAppStoreExist(context.getPackageManager().resolveActivity(intent, 0) != null);
	}
}
