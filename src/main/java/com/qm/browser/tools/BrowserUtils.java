package com.qm.browser.tools;

import android.app.Activity;
import android.view.WindowManager;

import com.qm.browser.config.ConfigManager;

public class BrowserUtils {
	/**
	 * Gives the activity's window the brightness state (0..255); a negative state means the
	 * system's brightness.
	 */
	public static void onStateChanged(Activity activity, int state) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = state < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : state / 255f;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Applies the brightness now in force (night, set or the system's) to the activity's window.
	 */
	public static void saveSettings(Activity activity) {
		onStateChanged(activity, ConfigManager.getScreenBrightness());
	}

	public static void applyDefaults() {
		ConfigManager.setCompleteExit(false);
	}

}
