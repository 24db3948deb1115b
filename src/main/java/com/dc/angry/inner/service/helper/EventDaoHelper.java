/*
 * Stores tracking events in a local SQLite table through EventDbHelper, which onStart builds from
 * the Android context, so onStart must run before any other call. Each row holds an event id,
 * name, JSON payload and timestamp. getAllData reads every row back as EventInfo objects,
 * insertData appends one row, and deleteTable drops the table. Each method opens its own database
 * handle, and the read and insert paths close theirs when done.
 */
package com.dc.angry.inner.service.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.inner.database.EventDbHelper;
import com.dc.angry.utils.log.Agl;

import java.util.ArrayList;
import java.util.List;

@ServiceProvider(IEventDaoHelper.class)
public class EventDaoHelper implements IEventDaoHelper {

    private String TAG = EventDaoHelper.class.getSimpleName();

    private EventDbHelper mEventDbHelper;

    private String TABLE_NAME = "eventList";

    /**
     * The order is relied on by index: index 0 (id) is read back but never written by insertData,
     * while indexes 1 to 4 are used both for reading and for inserting.
     */
    private final String[] ORDER_COLUMNS = {"id", "eventId", "eventName", "jsonStr",
            "timeStamp"};

    @FindService
    IAndroidService mAndroidService;

    void onStart() {
        mEventDbHelper = new EventDbHelper(mAndroidService.getContext());
    }

    @Override
    public List<EventInfo> getAllData() {
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = mEventDbHelper.getReadableDatabase();
            cursor = readableDatabase.query(TABLE_NAME, ORDER_COLUMNS, null, null, null, null,
                    null);
            // An empty table, a failed query or any exception while reading falls through to
            // return null rather than an empty list, so callers must check for null.
            if (cursor.getCount() > 0) {
                List<EventInfo> historyBeen = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.id = cursor.getInt(cursor.getColumnIndex(ORDER_COLUMNS[0]));
                    eventInfo.eventId = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[1]));
                    eventInfo.eventName = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[2]));
                    eventInfo.jsonStr = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[3]));
                    eventInfo.timeStamp = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[4]));
                    historyBeen.add(eventInfo);
                }
                return historyBeen;
            }
        } catch (Exception e) {
            Agl.e(TAG, " getAllData e = " + e);
        } finally {
            // The finally block closes the cursor and then the database on every path, including
            // the early return of the filled list.
            if (cursor != null) cursor.close();
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return null;
    }

    @Override
    public void insertData(String eventId, String eventName, String jsonStr, String timeStamp) {
        SQLiteDatabase database = null;
        try {
            database = mEventDbHelper.getWritableDatabase();
            // setTransactionSuccessful is reached only if insertOrThrow did not throw; otherwise
            // endTransaction rolls the insert back, and the error is only logged at debug level.
            database.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ORDER_COLUMNS[1], eventId);
            contentValues.put(ORDER_COLUMNS[2], eventName);
            contentValues.put(ORDER_COLUMNS[3], jsonStr);
            contentValues.put(ORDER_COLUMNS[4], timeStamp);

            database.insertOrThrow(TABLE_NAME, null, contentValues);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Agl.d(TAG, " insertData e = " + e);
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    @Override
    public void deleteTable() {
        // The whole table is dropped rather than emptied of rows.
        SQLiteDatabase sqLiteDatabase = mEventDbHelper.getWritableDatabase();
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
