/*
 * Opens the SQLite database "push.db" at schema version 1 and, when the file is first created,
 * builds the TBL_PUSH_RECORD table that PushRecordDao reads and writes. getInstance keeps one
 * helper per process, and the first context passed to it wins.
 */
package com.qm.browser.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushDatabaseHelper extends SQLiteOpenHelper {
	private static PushDatabaseHelper instance;

	public PushDatabaseHelper(Context context) {
		super(context, "push.db", null, 1);
	}

	public static PushDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PushDatabaseHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append("CREATE TABLE IF NOT EXISTS ");
		sqlBuf.append("TBL_PUSH_RECORD");
		sqlBuf.append(" ( ");
		sqlBuf.append("_id");
		sqlBuf.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// source_id is the push message id that PushHandler checks for duplicates. It must not be
		// null, so an insert without an id fails.
		sqlBuf.append("source_id").append(" TEXT NOT NULL ,");
		sqlBuf.append("source_type").append(" TEXT, ");
		sqlBuf.append("event_title").append(" TEXT, ");
		sqlBuf.append("source_message").append(" TEXT, ");
		sqlBuf.append("source_url").append(" TEXT, ");

		// PushRecordDao writes System.currentTimeMillis() here and prunes rows by comparing
		// against it.
		sqlBuf.append("source_time");
		sqlBuf.append(" VARCHAR(15)");
		sqlBuf.append(" ); ");

		db.execSQL(sqlBuf.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
