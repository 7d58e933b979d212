/*
 * Stores adverts in three SQLite tables: image adverts, text adverts, and one expiry time per
 * position. Advert rows are keyed by block id and position. Callers replace a position's adverts
 * by deleting them and then inserting new ones, and they mark one advert per block as shown.
 * Queries rebuild ImageAdvert or AdvertTextItem objects from cursor rows and return null instead
 * of an empty list. The connection is opened writable in the constructor and stays open until
 * close.
 */
package com.qm.browser.advertisement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AdvertDatabase {
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	/**
	 * ImageAdvert and AdvertTextItem read columns from these projections by name, so every name
	 * they read must be listed here.
	 */
	String[] imageColumns = new String[] { "row_id", "block_id", "ad_id",
			"position", "content", "image_url", "ad_url", "show", "count" };
	String[] textColumns = new String[] { "row_id", "block_id", "ad_id",
			"position", "icon_url", "color", "content", "ad_url", "show",
			"count" };
	String[] expireColumns = new String[] { "row_id", "position",
			"expire_time" };

	public AdvertDatabase(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Works as an upsert: it updates the rows for the position and inserts only when no row
	 * matched, so repeated saves for a position add no new row once one exists.
	 */
	public void saveExpireTime(long expireTime, int position) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("expire_time", expireTime);
		contentValues.put("position", position);
		int num = 0;
		num = database.update("EXPIRE_TABLE_NAME", contentValues,
				"position=" + position, null);
		if (0 != num) {
			return;
		}

		database.insert("EXPIRE_TABLE_NAME", null, contentValues);
	}

	/**
	 * Rows are walked from last to first, so when several match, the value kept is the first
	 * row's. With no matching row it returns 3600000, which AdvertManager compares against elapsed
	 * milliseconds. It returns -1 only when rows exist but the first read fails.
	 */
	public long getExpireTime(int position) {
		String selection = "position = " + position;
		Cursor cursor = database.query("EXPIRE_TABLE_NAME", expireColumns,
				selection, null, null, null, null);
		long expireTime = -1;
		int num = cursor.getCount();
		try {
			if (cursor.moveToLast()) {
				do {
					expireTime = cursor.getLong(cursor
							.getColumnIndex("expire_time"));
				} while (cursor.moveToPrevious());
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			cursor.close();
		}
		if (num <= 0) {
			return 3600000L;
		}
		return expireTime;
	}

	/**
	 * Removes every image row at the position whatever its block, and returns the number of rows
	 * deleted.
	 */
	public long deleteImages(int position) {
		String selection = "position = " + position;
		return database.delete("IMAGE_TABLE_NAME", selection, null);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
	 */
	public long insertImage(int blockId, long adId, int position,
			String imageUrl, String content, String adUrl, int show, int count) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("block_id", blockId);
		contentValues.put("ad_id", adId);
		contentValues.put("position", position);
		contentValues.put("image_url", imageUrl);
		contentValues.put("content", content);
		contentValues.put("ad_url", adUrl);
		contentValues.put("show", show);
		contentValues.put("count", count);

		return database.insert("IMAGE_TABLE_NAME", null, contentValues);
	}

	/**
	 * The query sorts by row_id descending and the loop reads backwards, so the list ends up in
	 * ascending row_id order. It returns null when no row matches or the query throws before any
	 * row is read; AdvertManager.queryAndSend relies on that null to fall back to text adverts.
	 */
	public List<ImageAdvert> queryImages(int blockId, int position) {
		String selection = "block_id = " + blockId + " AND position = "
				+ position;
		List<ImageAdvert> tmp = new ArrayList<ImageAdvert>();
		Cursor cursor = null;
		try {
			cursor = database.query("IMAGE_TABLE_NAME", imageColumns,
					selection, null, null, null, "row_id DESC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToLast();
				do {
					tmp.add(new ImageAdvert(cursor));
				} while (cursor.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (tmp.size() == 0) {
			return null;
		} else {
			return tmp;
		}

	}

	/**
	 * Order matters: the first update clears show on every row of the block, then the second sets
	 * it on rows whose ad_id matches. The second update filters on ad_id alone. Swapping the two
	 * steps would clear the flag just set.
	 */
	public void updateImageShowState(int blockId, int adId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("show", 0);
		database.update("IMAGE_TABLE_NAME", contentValues, "block_id="
				+ blockId, null);
		contentValues.put("show", 1);
		database.update("IMAGE_TABLE_NAME", contentValues, "ad_id=" + adId,
				null);
	}

	/**
	 * Removes every text row at the position whatever its block.
	 */
	public long deleteTexts(int position) {
		String selection = "position = " + position;
		return database.delete("TEXT_TABLE_NAME", selection, null);
	}

	public long insertText(int blockId, long adId, int position,
			String iconUrl, String color, String content, String adUrl,
			int show, int count) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("block_id", blockId);
		contentValues.put("ad_id", adId);
		contentValues.put("position", position);
		contentValues.put("icon_url", iconUrl);
		contentValues.put("color", color);
		contentValues.put("content", content);
		contentValues.put("ad_url", adUrl);
		contentValues.put("show", show);
		contentValues.put("count", count);

		return database.insert("TEXT_TABLE_NAME", null, contentValues);
	}

	/**
	 * Same reading order and null-on-empty rule as queryImages, over the text table.
	 */
	public List<AdvertTextItem> queryTexts(int blockId, int position) {
		String selection = "block_id = " + blockId + " AND position = "
				+ position;
		List<AdvertTextItem> tmp = new ArrayList<AdvertTextItem>();
		Cursor cursor = null;
		try {
			cursor = database.query("TEXT_TABLE_NAME", textColumns, selection,
					null, null, null, "row_id DESC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToLast();
				do {
					tmp.add(new AdvertTextItem(cursor));
				} while (cursor.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (tmp.size() == 0) {
			return null;
		} else {
			return tmp;
		}
	}

	/**
	 * Same clear-then-set order as updateImageShowState, on the text table.
	 */
	public void updateTextShowState(int blockId, int adId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("show", 0);
		database.update("TEXT_TABLE_NAME", contentValues, "block_id="
				+ blockId, null);
		contentValues.put("show", 1);
		database.update("TEXT_TABLE_NAME", contentValues, "ad_id=" + adId,
				null);
	}

	/**
	 * Drops both references, so any later call on this instance throws NullPointerException; this
	 * must be the last call.
	 */
	public void close() {
		helper.close();
		helper = null;
		database = null;
	}
}
