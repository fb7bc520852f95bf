/*
 * Keeps a single process-wide settings object backed by a private SharedPreferences file named
 * after this class's full name. getInstance builds it lazily through createInstance, and every
 * getter reads the stored value or returns its default when the key was never written.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

public class TSConfig {
    private static final String PREFS_NAME = TSConfig.class.getName();
    private static final String KEY_LOCATIONS_ORDER_DIRECTION = "locationsOrderDirection";
    private static final String KEY_MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    private static final String KEY_PLUGIN_PREFIX = "plugin:";

    private static TSConfig instance = null;

    /**
     * The unlocked null check skips the lock once the instance exists. The first callers fall
     * through to createInstance, which checks again under the class lock.
     */
    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private static synchronized TSConfig createInstance(Context context) {
        if (instance == null) {
            // Stores the application context rather than the caller's context, so the long-lived
            // singleton does not keep a shorter-lived context alive.
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences preferences;

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getLocationsOrderDirection() {
        return preferences.getString(KEY_LOCATIONS_ORDER_DIRECTION, "ASC");
    }

    public int getMaxRecordsToPersist() {
        return preferences.getInt(KEY_MAX_RECORDS_TO_PERSIST, -1);
    }

    public void setPluginForEvent(int pluginId, String event) {
        // The key is the prefix plus the event name, for example event "boot" gives key
        // "plugin:boot". apply() updates the in-memory value at once and writes to disk later.
        preferences.edit().putInt(KEY_PLUGIN_PREFIX + event, pluginId).apply();
    }

    public int getPluginForEvent(String event) {
        // Returns 0 for an event that has no plugin stored.
        return preferences.getInt(KEY_PLUGIN_PREFIX + event, 0);
    }
}
