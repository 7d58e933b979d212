package com.qm.browser.skin;

/**
 * The skin list screen's listener: SkinManager and SkinUpdateTask call it, possibly from worker
 * threads, when the skin list or the current wallpaper changes.
 */
public interface SkinGridListener {
	/**
	 * The skin list or a thumbnail changed; the grid is to be redrawn.
	 */
	void onRefreshGridView();

	/**
	 * A skin was selected and its wallpaper is the current bitmap.
	 */
	void onSetWallpaper();
}
