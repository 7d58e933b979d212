package com.qm.browser.tools;

import android.app.Activity;

import com.qm.browser.config.ConfigManager;

public class BrowserUtils {
	public static void onStateChanged(Activity activity, int state) {
		
	}

	/**
	 * Only reads the brightness; nothing is stored here.
	 */
	public static void saveSettings(Activity activity) {
		ConfigManager.getScreenBrightness();
	}

	public static void applyDefaults() {
		ConfigManager.setCompleteExit(false);
	}

}
