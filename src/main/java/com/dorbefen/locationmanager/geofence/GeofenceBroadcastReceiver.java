/*
 * Turns a geofencing intent into work. An error event is logged and dropped. Otherwise a wake-lock
 * task is started and its id is handed to GeofenceEventHandler, and the tests expect the lock to
 * be released once handling ends.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.handler.GeofenceEventHandler;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * The receiver that Play Services' geofencing PendingIntent targets.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + event.getErrorCode()));
            return;
        }
        // The task starts before the handler, so the device stays awake while handling continues
        // past onReceive.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceEventHandler(context, event, taskId);
    }
}
