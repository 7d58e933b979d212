/*
 * Stores bookmarks in a single SQLite table behind a content provider that accepts only the
 * collection URI for query, insert, update and delete. onCreate opens one writable database, and
 * all four operations share it. Those operations are synchronized, so calls on this instance run
 * one at a time. Writes notify observers of the affected URI and queries register for that URI, so
 * cursors returned by query learn of later changes.
 */
package com.qm.browser.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class BookmarksContentProvider extends ContentProvider {
	
	/**
	 * Maps ".../bookmarks" to 1 and ".../bookmarks/#" to 2; each operation here proceeds only on
	 * code 1, so a URI carrying a row id is rejected with IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context = null;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	    uriMatcher.addURI("com.qm.browser.bookmark.BookmarksContentProvider", "bookmarks", 1);
	    uriMatcher.addURI("com.qm.browser.bookmark.BookmarksContentProvider", "bookmarks/#", 2);
	}
	/**
	 * Creates the bookmarks table the first time database version 1 is opened; onUpgrade does
	 * nothing.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
	    public DatabaseHelper(Context context) {
	      super(context, "bookmarks.db", null, 1);
	      
	    }
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	      db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, visits INTEGER, date LONG, crrated LONG, bookmark INTEGER, facivon BLOB DEFAULT NULL);");
	    }	
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	  }			
	
	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		if (uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = database.update("bookmarks", values, selection, selectionArgs);
		// Observers are notified only when at least one row changed.
		if(count > 0){
			context.getContentResolver().notifyChange(uri, null);  
		}
		return count;
		
	}
	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowID= database.insert("bookmarks", null, values);
		// SQLite insert returns -1 on failure, which ends in SQLException; on success the new
		// row's URI is returned, for example id 7 gives ".../bookmarks/7".
		if(rowID > 0){
			Uri rowUri = ContentUris.withAppendedId(uri, rowID);
		    context.getContentResolver().notifyChange(rowUri, null);
		    return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	
	}
	@Override
	public boolean onCreate() {
		context = getContext();
	    dbHelper = new DatabaseHelper(context);
	    database = dbHelper.getWritableDatabase();
		return true;
	}
	@Override
	public synchronized Cursor  query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    switch (uriMatcher.match(uri)) {
	      case 1:
	    	  qb.setTables("bookmarks");
	        break;
	      default:
	        throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	    Cursor c = qb.query(database, projection, where, whereArgs, null, null, sortOrder);
	    // Lets the returned cursor be notified when insert, update or delete signal a change on
	    // this URI.
	    c.setNotificationUri(getContext().getContentResolver(), uri);
	    return c;
	}
	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		if (uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = database.delete("bookmarks", where, whereArgs);
		if(count > 0){
			context.getContentResolver().notifyChange(uri, null);  
		}
		return count;	
	}

}
