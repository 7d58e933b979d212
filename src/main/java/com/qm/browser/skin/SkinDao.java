/*
 * Stores skin records in a single SQLite table named skin inside skin.db, keyed by wapaid rather
 * than the autoincrement _id. openDatabase must run before any other call, because every query and
 * update goes through the static database handle it sets. Each operation that throws reopens the
 * database through openDatabase and repeats the call once. The nested helper's onCreate builds the
 * table and seeds built-in rows with wapaid 0, 1 and 2, all marked downloaded. Rows are stamped
 * with a createdate, and deleteOutdated removes rows that are not yet downloaded and were stamped
 * before a given deadline, then deletes their thumbnail files on a background thread.
 */
package com.qm.browser.skin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qm.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤下载记录类
 */
public class SkinDao {
	
	/**
	 * Static, so all SkinDao instances share it, and it holds whichever handle openDatabase set
	 * last.
	 */
	private static SQLiteDatabase database;
	/**
	 * Built anew by each openDatabase call; close goes through it, so close must not come before
	 * openDatabase.
	 */
	private SkinDbHelper dbHelper;
	private final Context context;
	/**
	 * Projection for every query here; the names must match the columns created in
	 * SkinDbHelper.onCreate.
	 */
	private static String[] columns = new String[]{"_id", "wapaid", "name", "thnaurl", "wapaurl", "thnapath", "wapapath",
			"isdownload", "toolbartype", "createdate"};
	
	public SkinDao(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Returns this so construction and opening can be chained; getWritableDatabase runs the
	 * helper's onCreate only when skin.db does not exist yet.
	 */
	public SkinDao openDatabase() {
		dbHelper = new SkinDbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails without
	 * throwing. No check is made for an existing wapaid; the update task inserts only after
	 * updateCreateDate returns false.
	 */
	public long insertSkin(int wapaid,
							String name,
							String thnaurl,
							String wapaurl,
							String thnapath,
							String wapapath,
							int isdownload,
							int toolbartype,
							long createdate) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put("wapaid", wapaid);
		initialValues.put("name", name);
		initialValues.put("thnaurl", thnaurl);
		initialValues.put("wapaurl", wapaurl);
		initialValues.put("thnapath", thnapath);
		initialValues.put("wapapath", wapapath);
		initialValues.put("isdownload", isdownload);
		initialValues.put("toolbartype", toolbartype);
		initialValues.put("createdate", createdate);

        long res = 0;
        // On any exception the database is reopened and the insert is tried once more; an
        // exception from that second attempt reaches the caller.
        try{
            res = database.insert("skin", null, initialValues);
        }catch (Exception e){
            openDatabase();
            res = database.insert("skin", null, initialValues);
        }
        return res;
	}

	/**
	 * Marks a finished wallpaper download by setting wapapath and isdownload 1 on every row with
	 * this wapaid, which also keeps those rows out of deleteOutdated.
	 */
	public void markDownloaded(int wapaid, String wapapath) {
		final ContentValues values = new ContentValues();
		values.put("wapapath", wapapath);
		values.put("isdownload", 1);
		try{
            database.update("skin", values, "wapaid=" + wapaid, null);
        }catch (Exception e){
            openDatabase();
            database.update("skin", values, "wapaid=" + wapaid, null);
        }
	}
	
	/**
	 * The caller owns the returned cursor and must close it; rows come out by ascending wapaid, so
	 * the seeded rows 0, 1 and 2 come before rows with higher ids.
	 */
	public Cursor queryAllOrdered() {
        try{
            return database.query("skin", columns, null, null, null, null, "wapaid ASC ");
        }catch (Exception e){
            openDatabase();
            return database.query("skin", columns, null, null, null, null, "wapaid ASC ");
        }
	}

	/**
	 * Returns the wapapath of the first row with this wapaid, or null if that value is null. When
	 * no row matches, getString on the empty cursor throws; the exception is caught and null is
	 * returned. The cursor is closed on every path.
	 */
	public String getWallpaperPath(int wapaid) {
		Cursor cur = null;
		try {
            try{
                cur = database.query("skin", columns, "wapaid=" + wapaid, null, null, null, null);
            }catch (Exception e){
                openDatabase();
                cur = database.query("skin", columns, "wapaid=" + wapaid, null, null, null, null);
            }
			if (cur == null) {
				return null;
			}
			cur.moveToFirst();
			return cur.getString(cur.getColumnIndex("wapapath"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	/**
	 * 服务器对比更新
	 */
	public boolean updateCreateDate(int wapaid, long createdate) {
		// Returns false when no row has this wapaid, which tells the caller to insert one.
		// Otherwise it stamps every matching row with the new createdate so deleteOutdated keeps
		// them, and returns true.
		Cursor cur = null;
        try{
            cur = database.query("skin", columns, "wapaid=" + wapaid, null, null, null, null);
        }catch (Exception e){
            openDatabase();
            cur = database.query("skin", columns, "wapaid=" + wapaid, null, null, null, null);
        }
		try {
            if (cur == null || !cur.moveToFirst()) {
				return false;
			}
			final ContentValues values = new ContentValues();
			values.put("createdate", createdate);
            database.update("skin", values, "wapaid=" + wapaid, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return false;
	}

    /**
     * 删除无效皮肤信息
     */
    public boolean deleteOutdated(long deadline) {
        // Example: with deadline 1000, a row with isdownload 0 and createdate 900 is removed,
        // while a row with createdate 1000 or with isdownload 1 stays. The result is true when the
        // query found at least one such row.
        boolean deleted = false;
        final List<String> deletedPaths = new ArrayList<String>();

        String selection = "isdownload = ? "
                + " and createdate < ? ";
        // Both arguments are bound as strings, with the deadline given as its decimal text.
        String[] selectionArgs = new String[]{"0", "" + deadline};
        Cursor cur;
        try{
            cur = database.query("skin", columns, selection, selectionArgs, null, null, null);
        }catch (Exception e){
            openDatabase();
            cur = database.query("skin", columns, "createdate<" + deadline, null, null, null, null);
        }
        if (cur != null) {
            try {
                // Every matching row's thumbnail path is collected (a thumbnail never downloaded
                // has none), and the return value is true as soon as one row matched.
                while (cur.moveToNext()) {
                    deleted = true;
                    String path = cur.getString(cur.getColumnIndex("thnapath"));
                    if (path != null)
                        deletedPaths.add(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        // Uses the same selection and arguments as the first query, so it removes the rows whose
        // thumbnail paths were just collected.
        try{
            database.delete("skin", selection, selectionArgs);
        }catch (Exception e){
            openDatabase();
            database.delete("skin", selection, selectionArgs);
        }
        // Files are removed on a new thread so the caller is not held up by disk work; the list is
        // not changed after this point, so the thread reads it without locking.
        if (deletedPaths.size() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    for (String path : deletedPaths) {
                        // A path equal to default1 or default2 ends the loop, so any paths after
                        // it in the list are not deleted.
                        if (path.equals("default1") || path.equals("default2")) {
                            break;
                        }
                        File f = new File(path);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            }).start();
        }
        return deleted;
    }
	
	/** 
	 * 更新皮肤的缩略图路径
	 */
	public void updateThumbnailPath(int wapaid, String thnapath){
		// Stores the local thumbnail path on every row with this wapaid after a thumbnail
		// download; isdownload is left as it was.
		final ContentValues values = new ContentValues();
		values.put("thnapath", thnapath);
        try{
            database.update("skin", values, "wapaid=" + wapaid, null);
        }catch (Exception e){
            openDatabase();
            database.update("skin", values, "wapaid=" + wapaid, null);
        }
	}

	/**
	 * Opens skin.db at schema version 1; onUpgrade is empty, so the table and seed rows are only
	 * written when the file is first created.
	 */
	private static class SkinDbHelper extends SQLiteOpenHelper {

		/**
		 * Kept so onCreate can read the localized name of the default skin.
		 */
		private Context context;

		public SkinDbHelper(Context context) {
			super(context, "skin.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Builds the table that the columns array reads; the type name long gives createdate
			// numeric affinity in SQLite, and "if not exists" makes a repeated run harmless.
			final StringBuilder skinSb = new StringBuilder();
			skinSb.append("create table if not exists ").append("skin").append(" ( ").append("_id").append(
					" integer primary key autoincrement, ").append("wapaid").append(" integer not null, ").append(
					"name").append(" text, ").append("thnaurl").append(" text not null, ").append("wapaurl").append(
					" text not null, ").append("thnapath").append(" text, ").append("wapapath").append(" text, ")
					.append("isdownload").append(" integer not null, ").append("toolbartype").append(
							" integer not null, ").append("createdate").append(" long ").append(");");

			db.execSQL(skinSb.toString());

			// Seeds the default skin with wapaid 0; its thumbnail and wallpaper paths hold the
			// marker default, which SkinManager.loadBitmap maps to a bundled drawable.
			String name = context.getResources().getString(R.string.skin_manager_default);
			final ContentValues initialValues = new ContentValues();
			initialValues.put("wapaid", 0);
			initialValues.put("name", name);
			initialValues.put("thnaurl", "default");
			initialValues.put("wapaurl", "default");
			initialValues.put("thnapath", "default");
			initialValues.put("wapapath", "default");
			initialValues.put("isdownload", 1);
			initialValues.put("toolbartype", 0);
			initialValues.put("createdate", 0);
			// Each seed insert has its own try block, so a failure on one row only gets logged and
			// does not stop the other rows.
			try{
                db.insert("skin", null, initialValues);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Seeds two more built-in skins with wapaid 1 and 2; loadBitmap maps their path
            // markers to bundled thumbnail and wallpaper drawables, and isdownload 1 keeps them
            // out of deleteOutdated.
            final ContentValues initialValues1 = new ContentValues();
            initialValues1.put("wapaid", 1);
            initialValues1.put("name","烟雨西湖");
            initialValues1.put("thnaurl", "thumbnail_default1");
            initialValues1.put("wapaurl", "wallpaper_default1");
            initialValues1.put("thnapath", "thumbnail_default1");
            initialValues1.put("wapapath", "wallpaper_default1");
            initialValues1.put("isdownload", 1);
            initialValues1.put("toolbartype", 1);
            initialValues1.put("createdate", 0);
            try{
                db.insert("skin", null, initialValues1);
            }catch (Exception e){
                e.printStackTrace();
            }
            final ContentValues initialValues2 = new ContentValues();
            initialValues2.put("wapaid", 2);
            initialValues2.put("name", "春之气息");
            initialValues2.put("thnaurl", "thumbnail_default2");
            initialValues2.put("wapaurl", "wallpaper_default2");
            initialValues2.put("thnapath", "thumbnail_default2");
            initialValues2.put("wapapath", "wallpaper_default2");
            initialValues2.put("isdownload", 1);
            initialValues2.put("toolbartype", 1);
            initialValues2.put("createdate", 0);
            try{
                db.insert("skin", null, initialValues2);
            }catch (Exception e){
                e.printStackTrace();
            }
		}

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
