package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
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
        EventBus.getDefault().unregister(host);
        server.stop(0);
    }

    @Test
    public void enterIsPostedStoredSyncedAndTheTaskStopped() throws Exception {
        context.sendBroadcast(Host.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, host.locations.size());
        assertEquals(1, host.geofenceEvents.size());
        JSONObject event = host.geofenceEvents.get(0).toJson();
        assertEquals("home", event.getJSONObject("geofence").getString("identifier"));
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getInt("transition"));
        assertTrue(event.getJSONObject("location").getJSONObject("extras").length() > 0);

        JSONArray posted = new JSONArray(received.poll(10, TimeUnit.SECONDS));
        assertEquals(1, posted.length());
        assertEquals("home", posted.getJSONObject(0).getJSONObject("geofence").getString("identifier"));
        assertEquals(52.5201, posted.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 1e-9);

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        for (int i = 0; i < 100 && wakeLock.isHeld(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertFalse(wakeLock.isHeld());
        assertTrue(BackgroundGeolocation.getLocationDAO(context).all().isEmpty());
    }
}
