/*
 * Wraps a SQLite file holding one "events" table that acts as the outbox for pending RPC events.
 * Reads return a cursor the caller must close. Writes run a statement with no result. At schema
 * version 1, an upgrade drops the table, which discards any queued events.
 */
package com.branevio.branevio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager extends SQLiteOpenHelper {

    public DbManager(Context context, String filename) {
        super(context, filename, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // An integer primary key lets SQLite assign id on insert, and Tracker reuses that id as
        // the RPC id.
        database.execSQL("CREATE TABLE events(id integer primary key, method text, params text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events;");
        onCreate(db);
    }

    Cursor query(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    public void executeQuery(String query) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query);
    }
}
