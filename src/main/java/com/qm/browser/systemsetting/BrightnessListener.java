package com.qm.browser.systemsetting;

/**
 * Told when the brightness chosen in the brightness dialog changes: 35 in night mode, -1 for the
 * default brightness, otherwise 0..255.
 */
public interface BrightnessListener {
	public void onBrightnessChange(int value);
}
