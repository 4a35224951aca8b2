/*
 * Wraps a platform Location with the detected activity, a provider description and an optional
 * geofence. It renders them as the JSON that is stored, posted and handed to subscribers. The uuid
 * is drawn once per instance, while every other field is rebuilt from the live Location on each
 * toJson call. The geofence is the only mutable part. Setting it decides whether the geofence key
 * appears, and so how TSConfig.shouldPersist classifies the location.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final JSONObject provider;
    private TSGeofence geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    /**
     * Marks this location as the one of a geofence event.
     */
    public void setGeofence(TSGeofence geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A new formatter per call means no SimpleDateFormat is shared between threads. UTC
            // plus a literal Z gives, for a time of 0 ms, 1970-01-01T00:00:00.000Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("uuid", uuid);
            json.put("timestamp", format.format(new Date(location.getTime())));

            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);

            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            // A null bundle gives an empty extras object. JSONObject.wrap converts each value, and
            // a value it cannot convert becomes null, which drops that key.
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("extras", extras);

            JSONObject activityJson = new JSONObject();
            // activity has to be non-null. Its getters would throw an exception that the
            // JSONException catch below does not handle.
            activityJson.put("type", activity.getType());
            activityJson.put("confidence", activity.getConfidence());
            json.put("activity", activityJson);

            // A null provider, as from the three-argument constructor, leaves the key out.
            json.put("provider", provider);
            if (geofence != null) {
                json.put("geofence", geofence.toJson());
            }
        } catch (JSONException e) {
            // Only JSONException is caught, for example a NaN coordinate. The partly built object
            // is then returned.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
