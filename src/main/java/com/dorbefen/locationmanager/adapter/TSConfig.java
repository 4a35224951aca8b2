/*
 * Reads the library's settings from one private SharedPreferences file, and each getter supplies
 * its own default when the key is absent. getInstance keeps one instance per application context
 * and opens the preferences once. Every read goes straight to the preferences, so a value the host
 * commits is seen on the next call. shouldPersist combines persistMode with whether the location
 * carries a geofence. The plugin methods store an integer under an arbitrary event key in the same
 * file.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in the app's SharedPreferences under their names, so that the host
 * app sets them and they survive restarts.
 */
public class TSConfig {
    public static final String PREFERENCES_NAME = "TSLocationManager";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public float getOdometer() {
        return preferences.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return preferences.getBoolean("isMoving", false);
    }

    public boolean getPersist() {
        return preferences.getBoolean("persist", true);
    }

    public int getMaxDaysToPersist() {
        return preferences.getInt("maxDaysToPersist", 1);
    }

    public int getMaxRecordsToPersist() {
        return preferences.getInt("maxRecordsToPersist", -1);
    }

    public boolean getAutoSync() {
        return preferences.getBoolean("autoSync", true);
    }

    public String getUrl() {
        return preferences.getString("url", "");
    }

    public boolean getDebug() {
        return preferences.getBoolean("debug", false);
    }

    /**
     * Parses the stored text on every call. An absent key gives an empty object, and unparsable
     * text is logged and also gives an empty object.
     */
    public JSONObject getParams() {
        try {
            return new JSONObject(preferences.getString("params", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return new JSONObject();
        }
    }

    /**
     * persistMode: 2 all locations (default), 1 plain locations only, -1 geofence locations only, 0 none.
     */
    public boolean shouldPersist(TSLocation location) {
        int persistMode = preferences.getInt("persistMode", 2);
        // A location counts as a geofence location once its JSON has a geofence key, which
        // TSLocation.setGeofence adds. Example: persistMode 1 with a geofence location gives
        // false, and -1 with the same location gives true. 0 or any other value gives false.
        boolean isGeofence = location.toJson().has("geofence");
        return persistMode == 2 || (persistMode == 1 && !isGeofence) || (persistMode == -1 && isGeofence);
    }

    public void setPluginForEvent(int pluginId, String event) {
        // apply writes asynchronously. The event name itself is the key, so it shares one
        // namespace with the settings above.
        preferences.edit().putInt(event, pluginId).apply();
    }

    public int getPluginForEvent(String event) {
        // Returns 0 when nothing was stored for the event.
        return preferences.getInt(event, 0);
    }
}
