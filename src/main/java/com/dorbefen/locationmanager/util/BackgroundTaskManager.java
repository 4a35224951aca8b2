/*
 * Hands out numbered tasks, each backed by its own partial wake lock, and releases a task's lock
 * when its id is stopped. Ids start at 1 and rise by one per task. Stopping an unknown or already
 * stopped id does nothing, so a second stop is harmless.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * A background task holds a partial WakeLock from its start until it is stopped.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    private final SparseArray<PowerManager.WakeLock> tasks = new SparseArray<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task");
        // The lock is acquired without a timeout, so it is held until stopBackgroundTask. Every
        // start therefore needs a matching stop.
        wakeLock.acquire();
        tasks.put(++lastTaskId, wakeLock);
        TSLog.logger.debug("Background task started: " + lastTaskId);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.get(taskId);
        // The entry is removed even when its lock is no longer held, so the array does not keep
        // stale ids.
        tasks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            TSLog.logger.debug("Background task stopped: " + taskId);
        }
    }
}
