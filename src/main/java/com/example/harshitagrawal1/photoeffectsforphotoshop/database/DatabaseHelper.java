/*
 * SQLiteOpenHelper over frames.db at schema version 1, with one table. addFrame inserts a row per
 * downloaded frame, and getAllframes reads one group's rows back as DatabaseModel objects in id
 * order. The helper opens the database lazily on first use and reuses the open connection for
 * later calls.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The local cache of downloaded frames: one row per frame, with its group and its files.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_FRAMES = "frames";

    public DatabaseHelper(Context context) {
        super(context, "frames.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A frame downloaded again to the same file replaces its row.
        db.execSQL("CREATE TABLE " + TABLE_FRAMES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER,"
                + " uri TEXT UNIQUE ON CONFLICT REPLACE, preview_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every cached row, so all frames must be downloaded again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRAMES);
        onCreate(db);
    }

    public void addFrame(int group_id, String uri, String preview_uri) {
        final ContentValues values = new ContentValues();
        values.put("group_id", group_id);
        values.put("uri", uri);
        values.put("preview_uri", preview_uri);
        // Because the uri column is unique, inserting a path that already exists deletes the old
        // row and inserts a new one with a fresh id. For example, downloading frame_3_0 again
        // moves it to the end of getAllframes' order. A failed insert returns -1, which is not
        // checked.
        getWritableDatabase().insert(TABLE_FRAMES, null, values);
    }

    public ArrayList<DatabaseModel> getAllframes(int group_id) {
        final ArrayList<DatabaseModel> frames = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(TABLE_FRAMES, new String[]{"uri", "preview_uri"},
                "group_id = ?", new String[]{String.valueOf(group_id)}, null, null, "id");
        while (cursor.moveToNext()) {
            frames.add(new DatabaseModel(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return frames;
    }
}
