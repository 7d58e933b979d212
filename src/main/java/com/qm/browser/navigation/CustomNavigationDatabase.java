/*
 * Opens custom_navigation.db at schema version 1 and creates the TBL_CUSTOM_NAVIGATION table on
 * first open. NavigationRepository takes the shared helper from getInstance and runs its queries
 * against that table. onUpgrade is empty, so raising the version would leave the existing table
 * unchanged.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomNavigationDatabase extends SQLiteOpenHelper {
    private static CustomNavigationDatabase instance;

    public CustomNavigationDatabase(Context context) {
        super(context, "custom_navigation.db", null, 1);
    }

    /**
     * The first caller's Context is kept, and later Contexts passed here are ignored.
     */
    public static CustomNavigationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CustomNavigationDatabase(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS lets this statement run without error when the table is already present.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TBL_CUSTOM_NAVIGATION ( _id INTEGER PRIMARY KEY AUTOINCREMENT, source_id Long, source_title TEXT, source_url TEXT, source_icon_url TEXT, source_type INTEGER, source_description TEXT, icon_local_path TEXT, type INTEGER, create_time VARCHAR(15), is_local INTEGER ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
