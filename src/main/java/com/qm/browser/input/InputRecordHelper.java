/*
 * Static helpers that read and write one content provider table at a fixed URI, where each row
 * holds a title, a URL, a time string and an integer data type. Inserts stamp the current time as
 * a "yyyy-MM-dd HH:mm:ss:SSS" string. Because that zero-padded pattern sorts as text in time
 * order, deletes and queries compare and sort on the string column directly. The query methods
 * hand back open Cursors that the caller must close; containsUrl closes its own.
 */
package com.qm.browser.input;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputRecordHelper {
	private static final Uri contentUri = Uri.parse("content://com.qm.browser.input.InputContentProvider/input");
	/**
	 * Projection used only by containsUrl; the per-type queries pass null and get every column.
	 */
	private static String[] columns=new String[]{"_id","tittle","url","time","data"};
	public static void addRecord(ContentResolver resolver,String tittle,String url,int dataType){
		// Fields are zero-padded, so text order equals time order; for example "09:05:00:000"
		// sorts before "10:00:00:000".
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		ContentValues values=new ContentValues();
		values.put("time",format.format(new Date()));
		values.put("tittle", tittle);
		values.put("url", url);
		values.put("data", dataType);
		resolver.insert(contentUri,values );
	}
	/**
	 * Same as addRecord with the data type fixed at 1, so these rows come back from
	 * queryDataType1.
	 */
	public static void addRecordWithDefaultData(ContentResolver resolver,String tittle,String url){
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		ContentValues values=new ContentValues();
		values.put("time",format.format(new Date()));
		values.put("tittle", tittle);
		values.put("url", url);
		values.put("data", 1);
		resolver.insert(contentUri,values );
	}

	public static void deleteAfter(ContentResolver resolver,long limitTimeMillis){
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		// The cutoff is formatted with the same pattern and the default time zone as inserts, so
		// the text comparison matches stored values.
		String strTime=format.format(limitTimeMillis);
		// Strict greater-than: a row stamped exactly at the cutoff millisecond is kept.
		final String WHERE="time > '" +strTime+"'";
		resolver.delete(contentUri, WHERE, null);
	}
	
	public static void deleteByData(ContentResolver resolver,int dataType ){
		final String WHERE="data = "+dataType;
		resolver.delete(contentUri, WHERE, null);
	}
	/**
	 * The where clause goes to the provider unchanged, with no selection arguments.
	 */
	public static void deleteWhere(ContentResolver resolver,String where){
		resolver.delete(contentUri, where, null);
	}
	
	/**
	 * queryAll but sorted by time,with data=3 only
	 * @param resolver
	 * @return a Cursor, contains all records whose attribute data=3 in the columns: {"_id","tittle","url","time","data"}, sorted by time 
	 */
	
	public static Cursor queryDataType3(ContentResolver resolver){
		String where="data = 3";
		// Sorting on "time" with no direction gives ascending order, oldest record first.
		return resolver.query(contentUri, null, where,null, "time");
	} // 返回data为3的记录

	public static Cursor queryDataType2(ContentResolver resolver){
		String where="data = 2";
		return resolver.query(contentUri, null, where,null, "time");
	} // 返回data为2的记录
	
	public static Cursor queryDataType1(ContentResolver resolver){
		String where="data = 1";
		return resolver.query(contentUri, null, where,null, "time");
	} // 返回data为1的记录
	public static boolean containsUrl(ContentResolver resolver,String url){
		if (url!=null&&!url.equals("")) {
			// Quotes become spaces so the quoted literal below stays well formed; a null URL skips
			// this and yields the clause url = 'null'.
			url=url.replaceAll("'", " ").replaceAll("\"", " ");
		}
		String where = "url = '"+url+"'";
		Cursor cs=resolver.query(contentUri, columns, where,null, null);// where地址完全匹配
		// A null cursor, or an exception while moving, counts as not found; finally closes the
		// cursor even on the early true return.
		if(cs!=null){
			try {
				if(cs.moveToFirst()){
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				cs.close();
			}
		}
		return false;
	}
}
