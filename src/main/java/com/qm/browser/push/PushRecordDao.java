/*
 * Shares one writable database, opened in the constructor through the PushDatabaseHelper
 * singleton, for push records. insertRecord stamps each row with the current time in milliseconds,
 * hasRecord looks rows up by message id to find duplicates, and deleteOldRecords prunes by that
 * stamp. getInstance keeps the first instance it builds. Database errors are printed and turned
 * into false or a no-op.
 */
package com.qm.browser.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PushRecordDao {

	private PushDatabaseHelper databaseHelper;
	private SQLiteDatabase database;
	private static PushRecordDao instance;

	public PushRecordDao(Context context) {
		super();
		this.databaseHelper = PushDatabaseHelper.getInstance(context);
		database = databaseHelper.getWritableDatabase();
	}

	public static PushRecordDao getInstance(Context context) {
		if (instance == null) {
			instance = new PushRecordDao(context);
		}
		return instance;
	}

	/**
	 * 删除旧记录
	 * 
	 * @param maxSurvivalInterval
	 *            最大存在的时间
	 */
	public void deleteOldRecords(long maxSurvivalInterval) {
		try {
			long now = System.currentTimeMillis();
			// Rows stamped at or before this cutoff are deleted. With maxSurvivalInterval
			// 172,800,000, a row stamped two days or more ago goes.
			long cutoff = now - maxSurvivalInterval;

			final String whereClause = "source_time<= ?";

			final String whereValue[] = new String[1];
			whereValue[0] = "" + cutoff;

			database.delete("TBL_PUSH_RECORD", whereClause, whereValue);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false both when no row matches and when the query throws, so a failed lookup lets
	 * the message through. A null id is searched as the text "null".
	 */
	public boolean hasRecord(String itemId) {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "source_id" };
			final String selection = new StringBuffer().append("source_id").append(" = ?").toString();
			final String[] selectionArgs = new String[1];
			selectionArgs[0] = "" + itemId;

			cursor = database.query("TBL_PUSH_RECORD", columns, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				return cursor.getCount() > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return false;
	}

	public boolean insertRecord(String id, String pushType, String title, String content, String url) {
		ContentValues values = new ContentValues();
		values.put("source_id", id);
		values.put("source_type", pushType);
		// 消息的标题
		values.put("event_title", title);
		values.put("source_url", url);
		values.put("source_message", content);
		// The insert time is what deleteOldRecords measures age against.
		values.put("source_time", System.currentTimeMillis());

		long result = -1;
		try {
			// insert reports -1 on failure, for example a null id against the NOT NULL source_id
			// column, and this gives false.
			result = database.insert("TBL_PUSH_RECORD", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return result > 0;

	}
}
