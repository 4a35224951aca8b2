/*
 * Reports which location providers the system has enabled as a small JSON object, through one
 * instance per application context. Each call queries LocationManager again, so the result
 * reflects the settings at that moment. For example: enabled true, gps true, network false.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Which location providers are enabled.
     */
    public JSONObject getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        JSONObject json = new JSONObject();
        try {
            // isLocationEnabled requires API level 28 or higher.
            json.put("enabled", locationManager.isLocationEnabled());
            json.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            json.put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
