package com.qm.browser.tools;

import android.app.Activity;
import android.view.WindowManager;

import com.qm.browser.config.ConfigManager;

public class BrowserUtils {
	/**
	 * Gives the activity's window the brightness (0..255); a negative brightness means the
	 * system's brightness.
	 */
	public static void setWindowBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Applies the brightness now in force (night, set or the system's) to the activity's window.
	 */
	public static void applyBrightness(Activity activity) {
		setWindowBrightness(activity, ConfigManager.getScreenBrightness());
	}

	public static void applyDefaults() {
		ConfigManager.setCompleteExit(false);
	}

}
