/*
 * Drives the whole flow once as a printed example rather than a check. It starts a local location
 * server, points the url setting at it, stores two geofences, and fires an enter transition for
 * home. It then prints the resulting location, the event, the rows left after the background sync,
 * and the license and plugin results. Nothing is asserted, and all output goes to stdout.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocationServer;

/** The README's example: Robolectric is the host app, this class plays Play Services. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back for the url.
        HttpServer server = LocationServer.start(0);
        Host.settings(context).putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations").commit();
        GeofenceDAO.getInstance(context).create(new TSGeofence("home", 52.52, 13.40, 200));
        GeofenceDAO.getInstance(context).create(new TSGeofence("work", 52.50, 13.45, 150));
        Host host = new Host();
        EventBus.getDefault().register(host);

        context.sendBroadcast(Host.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TSLocation: " + host.locations.get(0));
        System.out.println("GeofenceEvent: " + host.geofenceEvents.get(0).toJson());
        // The sync runs on its own thread, so this polls up to 100 times 50 ms, about 5 s, for the
        // table to empty.
        for (int i = 0; i < 100 && !BackgroundGeolocation.getLocationDAO(context).all().isEmpty(); i++) {
            Thread.sleep(50);
        }
        System.out.println("Locations left after sync: " + BackgroundGeolocation.getLocationDAO(context).all().size());

        LicenseChecker.checkLicense(context);
        System.out.println("LicenseChecker.shouldBlock: " + LicenseChecker.shouldBlock(context));
        PluginLoader.getInstance().configurePlugin(context, PluginLoader.EVENT_PLUGIN);
        System.out.println("PluginLoader.isEnabled: " + PluginLoader.getInstance().isEnabled(context));
        // Unregistering and stopping the server leave the default EventBus and the port free for
        // later tests in the same process.
        EventBus.getDefault().unregister(host);
        server.stop(0);
    }
}
