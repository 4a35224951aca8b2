/*
 * Decides whether plugin features are enabled for the host application and loads plugin classes by
 * reflection. isEnabled reads a plugin code from TSConfig. For code EVENT_PLUGIN it hashes a key
 * together with the package name and compares the result to a manifest meta-data value. If that
 * fails, it tests a reflected ApplicationInfo flag bit. A true result is cached in the shared
 * singleton, while a false one is recomputed on the next call. loadPlugins maps each code in a
 * JSON object to a registered class name, calls that class's Context factory method, then calls
 * the no-argument action method on the object it returns.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader {

    static public final int EVENT_PLUGIN = 1;

    private static final String configKey = Application.wxhuHyGAjh("");
    private static final String pluginDataKey = Application.wxhuHyGAjh("");
    private static final String signatureKey = Application.wxhuHyGAjh("");

    /**
     * Maps plugin codes to class names for loadPlugins; only EVENT_PLUGIN is registered, so any
     * other code looks up null.
     */
    private static final Map<Integer, String> pluginClasses = new HashMap();

    static {
        pluginClasses.put(EVENT_PLUGIN, Application.wxhuHyGAjh(""));
    }

    private static PluginLoader instance;
    /**
     * isEnabled returns early only when this is true, so a true result sticks while a false result
     * is recomputed on every call.
     */
    private Boolean enabledCache = false;
    /**
     * Null means not yet checked; after the first hasFlag call it holds true or false, including
     * false from a failed lookup, and is never reset.
     */
    private Boolean flagCache = null;

    /**
     * Unsynchronized fast path; createInstance repeats the null check under the class lock, so
     * racing threads still end up sharing one instance.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logError(String pluginClass, String applicationId) {
        TSLog.logger.error(TSLog.error(pluginClass + Application.wxhuHyGAjh("") + applicationId));
    }

    /**
     * Verify that the signature stored in the manifest <meta-data> under the given key matches
     * a hash built from that key and the host application's package name.
     *
     * @param context
     * @param pluginKey
     * @return
     */
    private boolean verifySignature(Context context, String pluginKey) {
        // Returns false on each failure path (missing meta-data, unavailable digest algorithm, an
        // exception while hashing, or a mismatch), and each of these is logged.
        boolean isAuthorized = false;
        String applicationId = context.getPackageName();
        String targetSignature = getMetaData(context, pluginKey);

        if (targetSignature == null) {
            logError(Application.wxhuHyGAjh("") + pluginKey, Application.wxhuHyGAjh("") + pluginKey + Application.wxhuHyGAjh(""));
            return isAuthorized;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.wxhuHyGAjh(""));
        } catch (Exception e) {
            logError(Application.wxhuHyGAjh("") + pluginKey, applicationId);
            return isAuthorized;
        }

        // Hash the key together with the package name and compare to the signature embedded in manifest.
        try {
            // The digest input joins the key, fixed strings and the package name, so the same key
            // produces a different expected value for each application id.
            byte[] bytes = digest.digest((pluginKey + Application.wxhuHyGAjh("") + applicationId + Application.wxhuHyGAjh("") + Application.wxhuHyGAjh("")).getBytes(Application.wxhuHyGAjh("")));
            // BigInteger(1, bytes) reads the digest as a non-negative number; the format string
            // embeds bytes.length * 2, for example 40 for a 20-byte digest.
            String signature = String.format(Application.wxhuHyGAjh("") + (bytes.length * 2) + Application.wxhuHyGAjh(""), new BigInteger(1, bytes));
            // Compared ignoring case, so the letter case of the manifest value does not affect the
            // result.
            isAuthorized = signature.equalsIgnoreCase(targetSignature);
            if (isAuthorized) {
                return isAuthorized;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.wxhuHyGAjh("")));
        }
        logError(Application.wxhuHyGAjh("") + pluginKey, applicationId);
        return isAuthorized;
    }

    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Reads a string <meta-data> value from the host application's manifest.
     *
     * @param context
     * @param name
     * @return the value, or null if it is not present
     */
    private String getMetaData(Context context, String name) {
        String value = null;
        try {
            // NameNotFoundException leaves value null; a missing metaData bundle, or a key that is
            // absent or not a String, also yields null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle prefs = ai.metaData;
            String result = (prefs == null) ? null : prefs.getString(name);
            if (result != null) {
                // retrieved a meta-data value for name successfully.
                value = result;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // package not found
        }
        return value;
    }

    /**
     * Checks whether the host application's flags contain the ApplicationInfo flag looked up by
     * reflection.  The result is cached.
     */
    private boolean hasFlag(Context context) {
        if (flagCache != null) {
            return flagCache;
        }

        String applicationId = context.getPackageName();
        boolean result;

        try {
            // The field is found by name at runtime, so a name missing on the running platform
            // ends in NoSuchFieldException and a cached false.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.wxhuHyGAjh(""));
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(applicationId, 0);
            // The reflected int acts as a bit mask: with flags 0x3 and mask 0x2 the AND is 0x2,
            // which is non-zero, so the flag counts as set.
            result = (info.flags & flagField.getInt(flagField)) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        flagCache = result;

        return flagCache;
    }

    private void loadPlugin(Context context, String pluginClassName) {
        try {
            // An unregistered plugin code arrives here as a null name, and Class.forName(null)
            // throws NullPointerException, which the last catch logs.
            Class pluginClass = Class.forName(pluginClassName);
            Class[] args = {Context.class};
            // The factory must be public and take exactly one Context; the action must be public
            // and take no arguments.
            Method factory = pluginClass.getMethod(Application.wxhuHyGAjh(""), args);
            Method action = pluginClass.getMethod(Application.wxhuHyGAjh(""));
            // The class object is passed as receiver, which reflection ignores for a static
            // method; the factory's return value is the object the action is invoked on.
            Object plugin = factory.invoke(pluginClass, context);
            action.invoke(plugin);
        } catch (ClassNotFoundException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        } catch (Exception e) {
            // Every failure is logged and swallowed, so one bad plugin does not stop loadPlugins
            // from trying the remaining entries.
            Log.e(Application.wxhuHyGAjh(""), e.toString());
        }
    }

    public void configurePlugin(Context context, int pluginId) {
        switch (pluginId) {
            case EVENT_PLUGIN:
                TSConfig config = TSConfig.getInstance(context);
                // Records the plugin for the event in TSConfig, then calls isEnabled so
                // verification runs and a positive result is cached; the return value is
                // discarded. Other ids fall through the switch with no effect.
                config.setPluginForEvent(EVENT_PLUGIN, Application.wxhuHyGAjh(""));
                this.isEnabled(context);
                break;
        }
    }

    /**
     * Iterate the supplied object of plugin codes and load the plugin class registered for each code
     *
     * @param plugins object whose values are plugin codes
     */
    public void loadPlugins(Context context, JSONObject plugins) {
        Iterator<String> iterator = plugins.keys();

        while (iterator.hasNext()) {
            final String key = iterator.next();

            try {
                // Values that cannot be read as an int throw JSONException, so that entry is
                // logged and skipped while the loop continues with the next key.
                Integer pluginId = plugins.getInt(key);
                String pluginClassName = pluginClasses.get(pluginId);
                loadPlugin(context, pluginClassName);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Are any/all plugins enabled?
     *
     * @param context
     * @return
     */
    public boolean isEnabled(Context context) {
        if (enabledCache) return enabledCache;

        // The stored plugin code decides which key is verified; a zero or negative code skips
        // verification and goes straight to the flag check.
        int eventData = TSConfig.getInstance(context).getPluginForEvent(Application.wxhuHyGAjh(""));
        String pluginKey = null;

        if (eventData > 0) {
            // Only code 1 (EVENT_PLUGIN) has a key; any other positive code leaves pluginKey null
            // and also falls back to the flag check.
            switch(eventData) {
                case EVENT_PLUGIN:
                    pluginKey = Application.wxhuHyGAjh("");
                    break;
            }
            if (pluginKey != null) {
                enabledCache = verifySignature(context, pluginKey);
            }
        }
        // Not verified: fall back to the application flag check.
        if (!enabledCache && hasFlag(context)) {
            // hasFlag caches its own answer, so after the first call this fallback needs no
            // further package lookup.
            enabledCache = true;
        }
        return enabledCache;
    }
}
