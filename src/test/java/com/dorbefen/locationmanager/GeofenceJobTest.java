/*
 * Tests the geofence path end to end under Robolectric. A transition broadcast goes to
 * GeofenceBroadcastReceiver, events are posted on the default EventBus to Host, rows go through
 * LocationDAO, uploads go through BackgroundGeolocation.sync to a local HTTP server, and the wake
 * lock is released. setUp starts a server answering 200 whose request bodies land in received,
 * points the url setting at it, and stores the home geofence. Each test then sends broadcasts and
 * checks events, stored rows and posted JSON arrays. The wake-lock checks read
 * ShadowPowerManager's most recent lock as the task's lock.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The server fills this from its own thread, so it is a blocking queue read with timeouts.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server(200, received);
        Host.settings(context).putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations").commit();
        GeofenceDAO.getInstance(context).create(new TSGeofence("home", 52.52, 13.40, 200));
        EventBus.getDefault().register(host);
    }

    @After
    public void tearDown() {
        // Unregistering keeps a Host from one test out of the next test's events, and stopping
        // frees the server's port.
        EventBus.getDefault().unregister(host);
        server.stop(0);
    }

    @Test
    public void enterIsPostedStoredSyncedAndTheTaskStopped() throws Exception {
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));

        // One transition yields one location and one event. The event's location JSON carries
        // non-empty extras.
        assertEquals(1, host.locations.size());
        assertEquals(1, host.geofenceEvents.size());
        JSONObject event = host.geofenceEvents.get(0).toJson();
        assertEquals("home", event.getJSONObject("geofence").getString("identifier"));
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getInt("transition"));
        assertTrue(event.getJSONObject("location").getJSONObject("extras").length() > 0);

        // Waits up to 10 s for the automatic sync, which posts from the sync executor's thread.
        JSONArray posted = new JSONArray(received.poll(10, TimeUnit.SECONDS));
        assertEquals(1, posted.length());
        // The posted row still has its geofence, because the location was tagged before it was
        // stored.
        assertEquals("home", posted.getJSONObject(0).getJSONObject("geofence").getString("identifier"));

        // Polls up to 100 times, each check also advancing the looper by 1 s, until the task's
        // lock is released.
        for (int i = 0; i < 100 && taskHeld(); i++) {
            Thread.sleep(20);
        }
        assertFalse(taskHeld());
        // Rows are deleted only after a 2xx, so an empty table shows the sync completed.
        assertTrue(BackgroundGeolocation.getLocationDAO(context).all().isEmpty());
    }

    /**
     * Sending alone does not deliver the broadcast, and idling the main looper runs the receiver
     * and any work it posts.
     */
    private void send(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean taskHeld() {
        // Advancing the looper clock by a second runs delayed main-thread work before the lock is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /**
     * Counts rows currently in the locations table through the same DAO that sync uses.
     */
    private int stored() {
        return BackgroundGeolocation.getLocationDAO(context).all().size();
    }

    @Test
    public void unknownGeofenceLogsAnErrorAndPostsNoEvent() {
        // No geofence is stored under this identifier.
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "nowhere"));
        // A location is still posted but no event is. The error log names the identifier, nothing
        // is stored, and the task is still released.
        assertEquals(1, host.locations.size());
        assertTrue(host.geofenceEvents.isEmpty());
        assertTrue(Host.logged(Log.ERROR, "nowhere"));
        assertFalse(taskHeld());
        assertEquals(0, stored());
    }

    @Test
    public void settingsDecideWhatIsStoredAndSynced() throws Exception {
        // With maxRecordsToPersist 0, no event is posted for a dwell, yet the task is released.
        Host.settings(context).putInt("maxRecordsToPersist", 0).commit();
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        assertTrue(host.geofenceEvents.isEmpty());
        assertFalse(taskHeld());

        // persist false, and then persistMode 1, each let the event through but store nothing,
        // giving 2 events and 0 rows. Under mode 1 the geofence key on the location counts against
        // storing.
        Host.settings(context).remove("maxRecordsToPersist").putBoolean("persist", false).commit();
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        Host.settings(context).remove("persist").putInt("persistMode", 1).commit();
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        assertEquals(2, host.geofenceEvents.size());
        assertEquals(0, stored());

        // persistMode -1 keeps geofence locations, so one row is stored. With autoSync false,
        // nothing reaches the server within 500 ms.
        Host.settings(context).putInt("persistMode", -1).putBoolean("autoSync", false).commit();
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        assertEquals(1, stored());
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * Records every PersistEvent posted on the default EventBus while it is registered.
     */
    public static class PersistSubscriber {
        public final List<PersistEvent> events = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @Test
    public void persistSubscriberGetsNothingWithoutThePlugin() {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        // With no plugin configured, no PersistEvent reaches the subscriber, a warning is logged,
        // and nothing is stored.
        send(Host.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        EventBus.getDefault().unregister(subscriber);
        assertTrue(subscriber.events.isEmpty());
        assertTrue(Host.logged(Log.WARN, "⚠️"));
        assertEquals(0, stored());
    }

    @Test
    public void errorIntentRunsNoHandler() {
        // The gms_error_code extra makes GeofencingEvent report an error, so the receiver returns
        // before starting any task and no wake lock is ever created.
        send(new Intent(context, GeofenceBroadcastReceiver.class).putExtra("gms_error_code", 1000));
        assertTrue(host.locations.isEmpty());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    private String sync() throws Exception {
        // Carries the result from the sync thread back to the test. Success completes with
        // "synced" and the count, and failure completes with the error text.
        CompletableFuture<String> result = new CompletableFuture<>();
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> locations) {
                result.complete("synced " + locations.size());
            }

            @Override
            public void onFailure(String error) {
                result.complete(error);
            }
        });
        // Blocks for at most 10 s, so a callback that never fires fails the test instead of
        // hanging it.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void syncDeletesTheLocationsOnlyAfterA2xx() throws Exception {
        // A bare gps Location with the default STILL activity stores one row.
        BackgroundGeolocation.getLocationDAO(context).persist(new TSLocation(context, new Location("gps"), ActivityRecognitionService.getLastActivity()));
        HttpServer failing = Host.server(500, new LinkedBlockingQueue<>());
        Host.settings(context).putString("url", "http://127.0.0.1:" + failing.getAddress().getPort()).commit();
        // A 500 answer reports "HTTP 500" and keeps the row.
        assertEquals("HTTP 500", sync());
        failing.stop(0);
        // Removing the key falls back to the empty default, which fails before any request is
        // made.
        Host.settings(context).remove("url").commit();
        assertEquals("No url to sync to", sync());
        // Neither failure deleted the stored row.
        assertEquals(1, stored());

        Host.settings(context).putString("url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Against the 200 server, the single row is posted as a one-element array and then
        // deleted.
        assertEquals("synced 1", sync());
        assertEquals(1, new JSONArray(received.poll(1, TimeUnit.SECONDS)).length());
        assertEquals(0, stored());
    }
}
