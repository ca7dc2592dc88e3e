/*
 * Wraps the SQLite database file download.db, with one table whose columns mirror DownloadRecord's
 * fields. queryById reads a row back into a record, update inserts or overwrites by id, and remove
 * deletes by id; each call gets the database through SQLiteOpenHelper's readable or writable
 * getter.
 */
package com.rs.systembattery.bulter.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the download records across runs in an SQLite table, one row per download id.
 */
public class DownloadDao extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    /**
     * This order is the order in which queryById reads cursor indexes 0 to 6.
     */
    private static final String[] COLUMNS = {"id", "total_size", "completed_size", "url", "save_dir_path", "file_name", "status"};

    public DownloadDao(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column names must match COLUMNS and the ContentValues keys in update().
        db.execSQL("CREATE TABLE download (id TEXT PRIMARY KEY, total_size INTEGER, completed_size INTEGER, url TEXT, save_dir_path TEXT, file_name TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The record of that id, or null when none is stored.
     */
    public DownloadRecord queryById(String id) {
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "id=?", new String[]{id}, null, null, null)) {
            // id is the primary key, so at most one row can match.
            if (!c.moveToFirst()) return null;
            return new DownloadRecord(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6));
        }
    }

    /**
     * Inserts the record, or replaces the stored one of the same id.
     */
    public void update(DownloadRecord record) {
        ContentValues values = new ContentValues();
        values.put("id", record.getDownloadId());
        values.put("total_size", record.getTotalSize());
        values.put("completed_size", record.getCompletedSize());
        values.put("url", record.getUrl());
        values.put("save_dir_path", record.getSaveDirPath());
        values.put("file_name", record.getFileName());
        values.put("status", record.getDownloadStatus());
        // CONFLICT_REPLACE deletes any row with the same id and inserts this one, so the first
        // call inserts and later ones overwrite.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(DownloadRecord record) {
        getWritableDatabase().delete(TABLE, "id=?", new String[]{record.getDownloadId()});
    }
}
