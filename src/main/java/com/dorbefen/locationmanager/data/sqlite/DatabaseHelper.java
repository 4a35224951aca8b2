/*
 * Opens the SQLite file with two tables: locations, as auto-numbered JSON rows, and geofences,
 * keyed by identifier. It hands one helper per application context to both DAOs, which compare
 * helper identity and rebuild themselves when it changes.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database, shared by LocationDAO and GeofenceDAO.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private final Context context;

    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // onCreate runs only when the file does not exist yet. While the version stays 1, schema
        // changes there never reach databases that already exist.
        super(context, "tslocationmanager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising, so LocationDAO.all ordered by id returns the oldest rows
        // first.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
