/*
 * Holds one statistics event (its type, source type, source data, source count and time in
 * milliseconds) and converts it to and from a row of the event table, using the same five column
 * names in both directions.
 */
package com.qm.browser.statistics;

import android.content.ContentValues;
import android.database.Cursor;

public class EventRecord
{
    /**
     * These defaults are what a record built from a null cursor keeps until its setters fill it
     * in.
     */
    protected int eventType = -1;
    protected int sourceType = -1;
    protected String sourceData = null;
    protected int sourceCount = 0;
    protected long eventTime = 0;

    public EventRecord(int eventType, int sourceType, String sourceData, int sourceCount)
    {
        this.eventType = eventType;
        this.sourceType = sourceType;
        this.sourceData = sourceData;
        this.sourceCount = sourceCount;

        // Stamped with the wall-clock time at construction; setEventTime can replace it.
        this.eventTime = System.currentTimeMillis();
    }

    public void setEventTime(long time)
    {
        eventTime = time;
    }

    public void setEventType(int eType)
    {
        eventType = eType;
    }

    public void setSourceCount(int sourceCount)
    {
        this.sourceCount = sourceCount;
    }

    public void setSourceType(int sType)
    {
        sourceType = sType;
    }

    public EventRecord(Cursor cursor)
    {
        // A null cursor leaves the defaults, which is how StatisticsManager builds its type 1
        // count records before calling the setters.
        if (cursor != null)
        {
            // Reads the current row by column name, so the cursor must be positioned on a row and
            // its projection must include all five columns; _id is not read.
            eventType = cursor.getInt(cursor.getColumnIndex("event_type"));
            sourceType = cursor.getInt(cursor.getColumnIndex("source_type"));
            sourceData = cursor.getString(cursor.getColumnIndex("source_data"));
            sourceCount = cursor.getInt(cursor.getColumnIndex("source_count"));
            eventTime = cursor.getLong(cursor.getColumnIndex("event_time"));
        }
    }

    public ContentValues toContentValues()
    {
        // _id is left out so the database assigns it on insert.
        ContentValues values = new ContentValues();
        values.put("event_type", eventType);
        values.put("source_type", sourceType);
        values.put("source_data", sourceData);
        values.put("source_count", sourceCount);
        values.put("event_time", eventTime);
        return values;
    }
}
