/*
 * Runs the license and plugin checks under Robolectric and asserts the refusals they produce. It
 * checks shown toasts, log output at given levels, and the plugin id stored in TSConfig. Each test
 * uses the shared application context and drives the main looper by hand, so queued toasts appear
 * only after it is idled.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The licence and plugin checks stay in force: with the hidden strings empty they refuse. */
@RunWith(RobolectricTestRunner.class)
public class ChecksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licenceWithoutKeyIsRefusedAndCheckedAgain() {
        LicenseChecker.checkLicense(context);
        assertFalse(LicenseChecker.shouldBlock(context));
        // Idling the main looper runs the posted work, so the queued toasts are shown before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two toasts are expected from the checkLicense and shouldBlock calls above.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(Host.logged(Log.ERROR, "╔"));
    }

    @Test
    public void licenceKeyThatDoesNotMatchIsRefusedAndReported() {
        Bundle metaData = new Bundle();
        metaData.putString("", "not-a-licence");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(LicenseChecker.shouldBlock(context));
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal toast is expected to repeat the rejected meta-data value.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not-a-licence"));
    }

    @Test
    public void configuredPluginIsStoredAndRefusedWithoutSignature() {
        PluginLoader.getInstance().configurePlugin(context, 7);
        // Read back under the same key the loader writes: 7 leaves the default 0, while
        // EVENT_PLUGIN is stored as itself.
        assertEquals(0, TSConfig.getInstance(context).getPluginForEvent(""));
        PluginLoader.getInstance().configurePlugin(context, PluginLoader.EVENT_PLUGIN);
        assertEquals(PluginLoader.EVENT_PLUGIN, TSConfig.getInstance(context).getPluginForEvent(""));
        // Clears the log, so the error assertion sees only what isEnabled writes.
        ShadowLog.clear();
        assertFalse(PluginLoader.getInstance().isEnabled(context));
        assertTrue(Host.logged(Log.ERROR, "‼️"));
    }

    @Test
    public void loadPluginsLogsErrorsAndGoesOn() throws Exception {
        // slf4j-android logs debug(message, throwable) at VERBOSE
        ShadowLog.setLoggable("TSLocationManager", Log.VERBOSE);
        // The two entries produce the two logged failures asserted below, and the call still
        // returns normally.
        PluginLoader.getInstance().loadPlugins(context, new JSONObject("{\"a\": \"x\", \"b\": 1}"));
        assertTrue(Host.logged(Log.VERBOSE, "cannot be converted"));
        assertTrue(Host.logged(Log.ERROR, "ClassNotFoundException"));
    }
}
