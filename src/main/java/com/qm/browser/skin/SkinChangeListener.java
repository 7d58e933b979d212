package com.qm.browser.skin;

/**
 * Told by SkinManager, possibly from a worker thread, of the id of the skin now selected.
 */
public interface SkinChangeListener {
	/**
	 * An implementation that touches views has to post to the main thread first.
	 */
	void onSkinChange(int skinId);
}
