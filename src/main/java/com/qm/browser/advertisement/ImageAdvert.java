/*
 * Holds one row of the image advert table as read by AdvertDatabase.queryImages and exposes it
 * through getters.
 */
package com.qm.browser.advertisement;

import android.database.Cursor;

public class ImageAdvert {
	private String imageUrl;
	private String content;
	private String adUrl;
	private int show;
	private int blockId;
	private int adId;

	/**
	 * Reads the cursor's current row, which the caller must position. Row id, position and count
	 * are read but not kept, and every column read must be in the projection.
	 */
	public ImageAdvert(Cursor cursor) {
		blockId = cursor.getInt(cursor.getColumnIndex("block_id"));
		int row = cursor.getInt(cursor.getColumnIndex("row_id"));
		adId = cursor.getInt(cursor.getColumnIndex("ad_id"));
		int position = cursor.getInt(cursor.getColumnIndex("position"));
		imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
		content = cursor.getString(cursor.getColumnIndex("content"));
		adUrl = cursor.getString(cursor.getColumnIndex("ad_url"));
		show = cursor.getInt(cursor.getColumnIndex("show"));
		int count = cursor.getInt(cursor.getColumnIndex("count"));
	}

	public int getAdId() {
		return adId;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public int getBlockId() {
		return blockId;
	}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getShow() {
		return show;
	}

}
