package com.qm.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default SharedPreferences (the ones ConfigManager uses), for screens that run before
 * ConfigManager is initialized.
 */
public class PrefsHelper {
	private final SharedPreferences preferences;

	private PrefsHelper(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static PrefsHelper getInstance(Context context) {
		// Each call makes a new wrapper. The platform shares the underlying preferences object.
		return new PrefsHelper(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit blocks until the value is written to disk.
		preferences.edit().putBoolean(key, value).commit();
	}
}
