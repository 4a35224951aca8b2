/*
 * Stores locations as JSON text and reads or deletes them in batches for
 * BackgroundGeolocation.sync. persist serializes TSLocation.toJson at call time, so later changes
 * to the location are not stored. all returns every row ordered by id, each paired with its id.
 * destroy deletes exactly those ids in one transaction, so a sync removes only what it read. The
 * singleton follows the shared DatabaseHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO {
    private static LocationDAO instance;

    private final DatabaseHelper helper;

    public static synchronized LocationDAO getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        if (instance == null || instance.helper != helper) {
            instance = new LocationDAO(helper);
        }
        return instance;
    }

    private LocationDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // insert returns -1 on failure instead of throwing, and that becomes false here.
        return helper.getWritableDatabase().insert("locations", null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("locations", new String[] {"id", "json"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } finally {
            cursor.close();
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction covers all the deletes: if any delete throws, setTransactionSuccessful
        // is skipped and none are kept. An id that is already gone deletes nothing and raises no
        // error.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete("locations", "id = ?", new String[] {String.valueOf(location.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
