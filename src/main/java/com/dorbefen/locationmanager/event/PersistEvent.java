package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Handed to the PersistEvent subscribers, which insert the location into their own database.
 */
public class PersistEvent {
    private final TSLocation location;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        this.params = params;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject getParams() {
        return params;
    }
}
