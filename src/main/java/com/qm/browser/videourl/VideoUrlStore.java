/*
 * Wraps the single-table database "videourl.db", which holds one text URL per row. VideoUrlManager
 * rewrites it with clearAll then insertUrl and reads it back with queryUrls.
 */
package com.qm.browser.videourl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoUrlStore {
	public VideoUrlStore(Context context) {
		this.context = context;
		this.dbHelper = new VideoUrlDbHelper(this.context);
		// The writable database is opened once here and reused by every method until close.
		this.db = this.dbHelper.getWritableDatabase();
	}
	
    private Context context = null;
	private VideoUrlDbHelper dbHelper;
	private SQLiteDatabase db;
	
	public void close() {
		dbHelper.close();		
	}
	
	public void clearAll() {
		// Deletes every row whose value is not the literal text 'delete'.
		db.delete("videourl", "videourl!='delete'", null);
	}
	
    public long insertUrl(String url) {
    	ContentValues values = new ContentValues();
    	values.put("videourl", url);
    	return db.insert("videourl", null, values);
    }
    
    /**
     * The same column is requested twice; callers look it up by name with getColumnIndex.
     */
    private static String[] columns = new String[] {"videourl", "videourl"};
    
    public Cursor queryUrls() {
    	return db.query("videourl", columns, null, null, null, null, null);
    }
	
	private static class VideoUrlDbHelper extends SQLiteOpenHelper {
		public VideoUrlDbHelper(Context context) {
			super(context, "videourl.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			String createSql = "create table if not exists videourl (_id integer primary key autoincrement, videourl text not null);";
			db.execSQL(createSql);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
