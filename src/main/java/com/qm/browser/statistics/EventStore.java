/*
 * Wraps the statistics table with insert, time-window query and time-based delete, each
 * synchronized on the store so the database and network worker threads can share one connection.
 * The writable database is opened once in the constructor and kept until close, after which each
 * call returns false or an empty list.
 */
package com.qm.browser.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EventStore
{
    private StatisticsDbHelper dbHelper;
    private SQLiteDatabase database;

    public EventStore(Context context)
    {
        dbHelper = new StatisticsDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public synchronized boolean deleteEventsBefore(long timeBefore)
    {
        boolean result = false;
        try
        {
            // Deletes every row whose time is at or before the cutoff; true means the statement
            // ran, not that any row matched.
            String[] whereArgs = { timeBefore + "" };
            database.delete("TBL_EVENT_RECORD", "event_time<= ?", whereArgs);
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public void close()
    {
        dbHelper.close();
        dbHelper = null;
        database = null;
    }

    public synchronized List<EventRecord> queryRecentEvents(long now)
    {
        List<EventRecord> list = new ArrayList<EventRecord>();
        Cursor cursor = null;
        String[] columns = new String[] { "_id", "source_count", "source_type", "source_data", "event_type", "event_time" };
        // The window is the hour ending at now, both ends inclusive: with now = 7,200,000 the args
        // are 3,600,000 and 7,200,000.
        String[] whereArgs = new String[] { now - 3600 * 1L * 1000 + "", now + "" };
        try
        {
            // Newest rows come first by _id; _id is fetched but EventRecord ignores it.
            cursor = database.query("TBL_EVENT_RECORD", columns, "event_time >= ? AND event_time <= ?", whereArgs, null, null, "_id DESC ");
            // getCount guards the do-while, which would otherwise read a row from an empty cursor.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    list.add(new EventRecord(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closed in finally so a failure mid-read still releases the cursor.
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public synchronized boolean insertEvent(EventRecord event)
    {
        boolean result = false;
        ContentValues values = event.toContentValues();
        try
        {
            // insert returns the new row id, or -1 on failure, so a positive id signals success.
            if (database.insert("TBL_EVENT_RECORD", null, values) > 0) result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
