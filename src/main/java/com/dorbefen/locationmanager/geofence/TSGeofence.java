/*
 * Holds one immutable circular geofence, with an identifier, a centre and a radius. GeofenceDAO
 * stores it in this form, and GeofenceEvent and TSLocation embed it as JSON.
 */
package com.dorbefen.locationmanager.geofence;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null identifier leaves the key out, because JSONObject.put with null removes the
            // name.
            json.put("identifier", identifier);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("radius", radius);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
