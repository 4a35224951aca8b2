/*
 * Handles one geofencing event from Play services, with all the work started by the constructor.
 * It classifies the transition, logs the triggering geofence ids, and adds odometer, motion and
 * battery data to the triggering location's extras. It posts that location once on the EventBus.
 * Then, for each triggering geofence found in the geofence store, it builds a GeofenceEvent,
 * persists its location and posts the event. Each geofence's path ends by scheduling a stop, one
 * second later, of the background task given by taskId.
 */
package com.dorbefen.locationmanager.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * An instance keeps only the context and task id that the delayed stop needs.
 */
public class GeofenceEventHandler {
    /**
     * Prefix for the debug line written when a delayed stop fires.
     */
    public static String logTag = Application.decode("");

    private Context context;
    /**
     * Background task opened by the caller. When several geofences trigger, it may be scheduled
     * for stopping more than once.
     */
    private int taskId;

    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId     = taskId;
        this.context = context;
        // Runs last so that context and taskId are set before any stopTaskDelayed call reads them.
        handleGeofenceEvent(event);
    }

    private void stopTaskDelayed(long delay) {

        // The main-looper Handler runs the stop on the main thread after the given delay in
        // milliseconds, whatever thread scheduled it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }


    /**
     * Mutates the location in place. Afterwards getExtras returns a non-null bundle, which
     * handleGeofenceEvent relies on when it adds more keys.
     */
    private void applyLocationExtras(Location location) {
        Bundle bundle = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(Application.decode(""), Application.decode(""));

        bundle.putFloat(Application.decode(""), config.getOdometer());

        // Read values from the sticky broadcast without registering a receiver.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if (stickyIntent != null) {
            int value = stickyIntent.getIntExtra(Application.decode(""), -1);
            int max = stickyIntent.getIntExtra(Application.decode(""), -1);
            // Battery fraction from level over scale; for example, a level of 45 with a scale of
            // 100 gives 0.45.
            float ratio = (float) value / max;

            bundle.putFloat(Application.decode(""), ratio);

            int status = stickyIntent.getIntExtra(Application.decode(""), -1);
            // A full battery counts as charging as well.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            bundle.putBoolean(Application.decode(""), isCharging);
        }
        // Insert properties into extras.
        location.setExtras(bundle);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        // These defaults stay when the transition code matches none of the three cases below.
        String action = Application.decode("");
        String transition = "";
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = Application.decode("");
                action = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = Application.decode("");
                action = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transition = Application.decode("");
                action = Application.decode("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, transition);

        StringBuilder sb = new StringBuilder();

        // Builds one log block: a header with the action, one row per triggering request id, then
        // closing text.
        sb.append(TSLog.header(Application.decode("") + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());

        // The extras must be filled in before any TSLocation is built from this location.
        Location location = event.getTriggeringLocation();
        applyLocationExtras(location);

        TSConfig config            = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO   = GeofenceDAO.getInstance(context);
        TSLocationManager manager  = TSLocationManager.getInstance(context);

        // The odometer is written again here, next to the current moving flag.
        Bundle bundle              = location.getExtras();
        bundle.putBoolean(Application.decode(""), config.getIsMoving());
        bundle.putFloat(Application.decode(""), config.getOdometer());

        // Create a TSLocation from Android Location
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), manager.getCurrentLocationProvider());

        // Posted once per event, before any geofence event, and only this one carries the current
        // location provider.
        EventBus.getDefault().post(tsLocation);

        // Fire an event for each geofence
        for (Geofence geofenceData : event.getTriggeringGeofences()) {
            // When no records may be persisted, every geofence is skipped, but each still
            // schedules a task stop.
            if (config.getMaxRecordsToPersist() == 0) { stopTaskDelayed(1000); continue; }

            // Stored geofences are looked up by request id; an id not in the store is logged,
            // skipped and still schedules a stop.
            TSGeofence tsGeofence = geofenceDAO.find(geofenceData.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decode("") + geofenceData.getRequestId());
                stopTaskDelayed(1000);
                continue;
            }

            // Each geofence gets its own TSLocation from the same annotated location.
            TSLocation tsl = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());

            // Build geofence event to send to client.
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsl);
            // The location is persisted before the event is posted.
            persistLocation(geofenceEvent.getLocation());

            EventBus.getDefault().post(geofenceEvent);
        }
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // Locations that the config rejects are neither persisted nor synced.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000);
            return;
        }

        // PersistEvent subscribers take precedence over the local DAO. They receive the location
        // only when the plugin is enabled, and otherwise a warning is logged. Either way nothing
        // is written locally.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Hand the location to the PersistEvent subscribers for insertion into the database.
            if (PluginLoader.getInstance().isEnabled(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
            // Stop background-task after waiting 1s
            stopTaskDelayed(1000);
            return;
        }

        // When the day limit is zero or persistence is off, nothing is stored.
        if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
            // Stop background-task after waiting 1s
            stopTaskDelayed(1000);
            return;
        }

        // Persist the location to the database
        if (BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
            // With auto-sync on, the stop is scheduled from both sync callbacks, so the task stays
            // open until the sync finishes, plus one second.
            if (TSConfig.getInstance(context).getAutoSync()) {
                BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                    @Override
                    public void onFailure(String error) {
                        // Stop background-task after waiting 1s
                        stopTaskDelayed(1000);
                    }
                    @Override
                    public void onSuccess(List<LocationModel> locations) {
                        // Stop background-task after waiting 1s
                        stopTaskDelayed(1000);
                    }
                });
            } else {
                // Stop background-task after waiting 1s
                stopTaskDelayed(1000);
            }
        } else {
            // Reached when persist returns false; the task is still stopped.
            TSLog.logger.error(TSLog.error(Application.decode("") + tsLocation));

            // Stop background-task after waiting 1s
            stopTaskDelayed(1000);
        }
    }
}
