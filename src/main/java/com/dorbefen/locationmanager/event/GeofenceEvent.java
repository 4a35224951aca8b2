/*
 * Pairs a geofence, the transition Play Services reported, and the location at that moment, and
 * renders the three as one JSON object. Constructing it also tags the location with the geofence.
 * From then on, the location's own JSON carries a geofence key, which TSConfig.shouldPersist uses
 * to classify it.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceEvent {
    private final TSGeofence geofence;
    private final int transition;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.transition = event.getGeofenceTransition();
        this.location = location;
        location.setGeofence(geofence);
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("geofence", geofence.toJson());
            json.put("transition", transition);
            json.put("location", location.toJson());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
