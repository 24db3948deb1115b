/*
 * SQLite helper for the event.db file, holding one table of queued events: an autoincrement id
 * plus event id, name, JSON body and timestamp, all stored as text.
 */
package com.dc.angry.inner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "event.db";

    /**
     * Raising this makes onUpgrade run against databases already on the device.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "eventList";

    public EventDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, eventId TEXT, eventName TEXT, jsonStr TEXT, timeStamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all its rows before recreating it, so stored events do
        // not survive a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
