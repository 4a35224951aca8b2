package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService {
    private static final DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.STILL, 100);

    /**
     * The last detected activity: STILL until one is known.
     */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }
}
