package com.qm.browser.utils;

import com.qm.browser.config.ConfigManager;

public class FeatureFlags {

	/**
	 * Feature bit 16 of appinfo.xml, the one opt-in bit: downloaded APKs are installed through the
	 * download manager's listener.
	 */
	public static boolean isEnabled() {
		// Nothing is cached here; each call asks ConfigManager.
		return ConfigManager.isFeatureEnabled(16);
	}
}
