/*
 * Opens statistics.db at schema version 2 and creates the single event table on first use;
 * onUpgrade does nothing, so an existing table keeps its schema.
 */
package com.qm.browser.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticsDbHelper extends SQLiteOpenHelper
{
    public StatisticsDbHelper(Context context)
    {
        super(context, "statistics.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // _id grows with each insert and is the column queryRecentEvents sorts on.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS TBL_EVENT_RECORD ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                "event_type INTEGER NOT NULL ," +
        		"source_type INTEGER, " +
                "source_data TEXT, " + 
                "source_count INTEGER, " +
                "event_time VARCHAR(15) ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

}
