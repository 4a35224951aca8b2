/*
 * Uploads the stored locations once per call, through one shared entry point per application
 * context. sync queues its work on a static single-thread executor that every instance shares, so
 * syncs run one at a time in the order they are called. Each sync reads the url from TSConfig and
 * all rows from LocationDAO, then posts the rows as one JSON array. Only after a 2xx status does
 * it delete exactly the rows it sent, so rows stored while the request is in flight stay for the
 * next sync.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;
    /**
     * Static and single-threaded, so two syncs never read and delete the same rows at the same
     * time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        // Compares by identity with the application context, so passing an Activity still returns
        // the shared instance. A new instance is made only on the first call or when the
        // application context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * POSTs the stored locations as a JSON array to the url setting, off the main thread; after a 2xx
     * answer they are deleted. The callback is called from the sync thread.
     */
    public void sync(final TSSyncCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = TSConfig.getInstance(context).getUrl();
                // An empty string is the setting's default, so an unconfigured library fails here
                // without touching the database.
                if (url.isEmpty()) {
                    callback.onFailure("No url to sync to");
                    return;
                }
                LocationDAO dao = getLocationDAO(context);
                // This snapshot decides what is sent and, on success, what is deleted. With no
                // rows, an empty array is still posted.
                List<LocationModel> locations = dao.all();
                JSONArray body = new JSONArray();
                for (LocationModel location : locations) {
                    body.put(location.json);
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // The status is read before disconnecting. The response body is never read.
                    connection.disconnect();
                    TSLog.logger.info("Sync HTTP " + status + ": " + locations.size() + " locations");
                    // Only 200 to 299 counts as success. For example, 500 fails and leaves every
                    // row in place for a later sync.
                    if (status < 200 || status >= 300) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                    dao.destroy(locations);
                    callback.onSuccess(locations);
                } catch (IOException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
