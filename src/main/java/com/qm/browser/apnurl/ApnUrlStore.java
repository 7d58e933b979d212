/*
 * Stores the cmwap URL patterns in a one-table SQLite database so they survive restarts. The
 * constructor opens a writable database at once, and the helper creates the apnurl table on first
 * use. ApnUrlManager reads all rows, wipes and reinserts them after a server update, and closes
 * the helper on release.
 */
package com.qm.browser.apnurl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApnUrlStore {
	
	private static class ApnUrlDbHelper extends SQLiteOpenHelper {
		
		private static final String DB_NAME = "apnurl.db";
        private static final int DB_VERSION = 1;
        
		public ApnUrlDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Each row holds one URL pattern; the autoincrement id only keeps rows distinct.
			String sql = "create table if not exists apnurl" + 
						" (_id integer primary key autoincrement, apnurl text not null);";
			
			db.execSQL(sql);
		}

		/**
		 * Version 1 is the only schema, so nothing is migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	
	private SQLiteDatabase database;
	private ApnUrlDbHelper dbHelper;
	
	private Context context = null;
	/**
	 * Rows are read by the column name apnurl in ApnUrlManager.
	 */
	private static String[] columns = {"apnurl", "apnurl"};
	
	public ApnUrlStore(Context ctx) {
		
		context = ctx;
		
		dbHelper = new ApnUrlDbHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public void deleteAll() {
		
		// Removes each row whose value is not the literal text delete; a row holding exactly that
		// text is kept.
		String where = "apnurl" + "!='delete'";

        database.delete("apnurl", where, null);
	}
	
	public long insertUrl(String urlString) {
		ContentValues cv = new ContentValues();
        cv.put("apnurl", urlString);
        
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return database.insert("apnurl", null, cv);
	}
	
	public Cursor queryAll() {
		return database.query("apnurl", columns, null, null, null, null, null);
	}
}
