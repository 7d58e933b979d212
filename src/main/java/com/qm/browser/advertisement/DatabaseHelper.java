package com.qm.browser.advertisement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the advert database with the three tables AdvertDatabase reads and writes: image adverts,
 * text adverts and the expiry time of each position.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// Version 1 with an empty onUpgrade means onCreate runs only when no advert.db exists yet.
		// A schema change here reaches installed databases only if the version is raised and
		// upgrade steps are added.
		super(context, "advert.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table names are the literal words IMAGE_TABLE_NAME, TEXT_TABLE_NAME and
		// EXPIRE_TABLE_NAME, and queries must use them exactly as written.
		db.execSQL("CREATE TABLE IMAGE_TABLE_NAME (row_id INTEGER PRIMARY KEY AUTOINCREMENT, block_id INTEGER,"
				+ " ad_id INTEGER, position INTEGER, content TEXT, image_url TEXT, ad_url TEXT, show INTEGER, count INTEGER)");
		db.execSQL("CREATE TABLE TEXT_TABLE_NAME (row_id INTEGER PRIMARY KEY AUTOINCREMENT, block_id INTEGER,"
				+ " ad_id INTEGER, position INTEGER, icon_url TEXT, color TEXT, content TEXT, ad_url TEXT, show INTEGER,"
				+ " count INTEGER)");
		db.execSQL("CREATE TABLE EXPIRE_TABLE_NAME (row_id INTEGER PRIMARY KEY AUTOINCREMENT, position INTEGER,"
				+ " expire_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
