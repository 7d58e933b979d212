/*
 * Holds one skin's data: its id, name, thumbnail and wallpaper URLs, local wallpaper path,
 * downloaded flag and cached thumbnail drawable. SkinGridAdapter reads the drawable and the
 * downloaded flag to choose each cell's picture and badge. The setters let those values change
 * after a download finishes.
 */
package com.qm.browser.skin;

import android.graphics.drawable.BitmapDrawable;

//皮肤，皮肤样式
public class SkinItem {
	private int id;
	private String name;
	private String thumbnailUrl;
	private String wallpaperUrl;
	private String wallpaperPath;
	private boolean downloaded;
	/**
	 * Null until a thumbnail is loaded; the grid then shows a default background and starts a
	 * download.
	 */
	private BitmapDrawable drawable;
	/**
	 * The preview path, toolbarType and createTime are accepted but not stored.
	 */
	public SkinItem(int id, String name, String thumbnailUrl,
			String wallpaperUrl, String previewPath,
			String wallpaperPath, boolean downloaded, int toolbarType,
			long createTime, BitmapDrawable drawable) {
		this.id=id;
		this.name=name;
		this.thumbnailUrl=thumbnailUrl;
		this.wallpaperUrl=wallpaperUrl;
		this.wallpaperPath=wallpaperPath;
		this.downloaded=downloaded;
		this.drawable=drawable;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}
	
	public BitmapDrawable getDrawable() {
		return this.drawable;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getWallpaperPath() {
		return wallpaperPath;
	}
	
	public String getWallpaperUrl(){
		return wallpaperUrl;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}
	
	public void setDownloaded(boolean downloaded) {
		this.downloaded=downloaded;
	}
	
	public void setDrawable(BitmapDrawable drawable){
		this.drawable=drawable;
	}
	public void setPreviewPath(String previewPath){
	}
	
	public void setWallpaperPath(String wallpaperPath) {
		this.wallpaperPath=wallpaperPath;
	}
}
