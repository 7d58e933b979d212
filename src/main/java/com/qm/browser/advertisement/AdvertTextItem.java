/*
 * Holds one row of the text advert table as read by AdvertDatabase.queryTexts and exposes it
 * through getters.
 */
package com.qm.browser.advertisement;

import android.database.Cursor;

public class AdvertTextItem {
	private String color;
	private String iconUrl;
	private String content;
	private String adUrl;
	private int show;
	private int blockId;
	private int adId;

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. Row id,
	 * position and count are read but not kept, and every column read must be in the query's
	 * projection.
	 */
	public AdvertTextItem(Cursor cursor) {
		blockId = cursor.getInt(cursor.getColumnIndex("block_id"));
		int row = cursor.getInt(cursor.getColumnIndex("row_id"));
		adId = cursor.getInt(cursor.getColumnIndex("ad_id"));
		int position = cursor.getInt(cursor.getColumnIndex("position"));
		iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
		color = cursor.getString(cursor.getColumnIndex("color"));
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

	public String getColor() {
		return color;
	}

	public String getContent() {
		return content;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getShow() {
		return show;
	}

}
