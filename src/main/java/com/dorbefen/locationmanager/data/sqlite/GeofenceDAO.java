/*
 * Stores and looks up geofences in the shared database by identifier. The singleton is rebuilt
 * whenever DatabaseHelper hands out a different helper. find reads one row back into a TSGeofence
 * or returns null. create upserts, so a second geofence with the same identifier replaces the
 * first.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final DatabaseHelper helper;

    public static synchronized GeofenceDAO getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        if (instance == null || instance.helper != helper) {
            instance = new GeofenceDAO(helper);
        }
        return instance;
    }

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public TSGeofence find(String identifier) {
        Cursor cursor = helper.getReadableDatabase().query("geofences", new String[] {"identifier", "latitude", "longitude", "radius"}, "identifier = ?", new String[] {identifier}, null, null, null);
        try {
            // The identifier is the primary key, so at most one row matches. An unknown identifier
            // gives null, which callers have to handle.
            return cursor.moveToFirst() ? new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3)) : null;
        } finally {
            // Closed in finally, so the cursor is released even when a getter throws.
            cursor.close();
        }
    }

    /**
     * Stores a geofence (replacing one with the same identifier) so that its events are handled.
     */
    public boolean create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.identifier);
        values.put("latitude", geofence.latitude);
        values.put("longitude", geofence.longitude);
        values.put("radius", geofence.radius);
        // CONFLICT_REPLACE turns the insert into an upsert. A result of -1 means the insert failed
        // and becomes false.
        return helper.getWritableDatabase().insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
