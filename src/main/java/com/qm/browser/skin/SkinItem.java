package com.qm.browser.skin;

import android.graphics.drawable.BitmapDrawable;

//皮肤，皮肤样式
public class SkinItem {
	private int id;
	private String name;
	private String thumbnailPath;
	private String wallpaperPath;
	private String url;
	private boolean downloaded;
	private BitmapDrawable drawable;
	/**
	 * The preview path, isCurrent and createTime are accepted but not stored.
	 */
	public SkinItem(int id, String name, String thumbnailPath,
			String wallpaperPath, String wallpaperPreviewPath,
			String wallpaperUrl, boolean downloaded, int isCurrent,
			long createTime, BitmapDrawable drawable) {
		this.id=id;
		this.name=name;
		this.thumbnailPath=thumbnailPath;
		this.wallpaperPath=wallpaperPath;
		// The wallpaper URL is kept as the item's download URL.
		this.url=wallpaperUrl;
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
	
	public String getThumbnailPath() {
		return thumbnailPath;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getWallpaperPath(){
		return wallpaperPath;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}
	
	public void setDownloaded(boolean downloaded) {
		this.downloaded=downloaded;
	}
	
	/**
	 * Set after a thumbnail arrives; a null drawable makes the grid show the default image and
	 * request the download.
	 */
	public void setDrawable(BitmapDrawable drawable){
		this.drawable=drawable;
	}
	/**
	 * The preview path is not kept; calls have no effect.
	 */
	public void setPreviewPath(String previewPath){
	}
	
	public void setUrl(String url) {
		this.url=url;
	}
}
