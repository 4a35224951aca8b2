/*
 * Collects locations and geofence events from an EventBus into public lists, and offers static
 * helpers for tests. The helpers check Robolectric's captured log, edit the library's shared
 * preferences, build the geofence transition Intent for GeofenceBroadcastReceiver, and run a
 * loopback HTTP server that records request bodies. An instance receives events only once it is
 * registered with an EventBus.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowLog;

/** What the host app and Play Services do around the library, for the tests and the example. */
public class Host {
    /**
     * Filled in delivery order; ArrayList is not synchronized, so read it after delivery is done.
     */
    public final List<TSLocation> locations = new ArrayList<>();
    public final List<GeofenceEvent> geofenceEvents = new ArrayList<>();

    @Subscribe
    public void onLocation(TSLocation location) {
        locations.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        geofenceEvents.add(event);
    }

    public static boolean logged(int type, String text) {
        // True if any captured log entry has exactly this priority and contains text as a
        // substring.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.type == type && log.msg.contains(text));
    }

    public static SharedPreferences.Editor settings(Context context) {
        // Returns an editor, so the caller must apply or commit for the values to be stored.
        return context.getSharedPreferences(TSConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    }

    /** The Intent that Play Services sends to the geofencing PendingIntent. */
    public static Intent transition(Context context, int transition, String... identifiers) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            // Every identifier gets the same 200 m circle and the given transition type,
            // serialized to bytes because the extra holds a list of byte arrays.
            Geofence geofence = new Geofence.Builder().setRequestId(identifier).setCircularRegion(52.52, 13.40, 200)
                .setTransitionTypes(transition).setLoiteringDelay(0).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        }
        // About 11 m north and 14 m east of the fence center, so well inside the 200 m radius.
        Location location = new Location("fused");
        location.setLatitude(52.5201);
        location.setLongitude(13.4002);
        location.setTime(1765000000000L);
        return new Intent(context, GeofenceBroadcastReceiver.class)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
            .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    /** A server on loopback that answers each request with the status and keeps the bodies it got. */
    public static HttpServer server(int status, BlockingQueue<String> received) throws IOException {
        // Port 0 lets the system pick a free port, which the caller reads from
        // server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is queued before the response goes out, so it is already present when the
            // client's request returns.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
