/*
 * Callback through which ConfigManager reports the name of a changed preference key.
 */
package com.qm.browser.config;

public interface KeyChangeListener {
	public void onKeyChanged(String key);
}
