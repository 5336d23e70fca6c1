/*
 * Process-wide singleton for service settings kept in the "service" preferences file, opened in
 * multi-process mode. The context field must be assigned before any method runs, because every
 * read and write goes through it. Reads take their keys from string resources and default to true.
 * Writes go through put, which picks the editor setter from the value's runtime type and commits
 * at once.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilarix.airtunes.android.capture.CaptureType;

import java.util.Set;

public enum AppPreferences {
    INSTANCE;

    /**
     * Must be non-null before any call, since getPrefs dereferences it.
     */
    public Context context;

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences("service", Context.MODE_MULTI_PROCESS);
    }

    public boolean isDlnaEnabled() {
        return getPrefs().getBoolean(context.getString(R.string.pref_dlna_enabled_key), true);
    }

    public boolean isDlnaMediaServerEnabled() {
        return getPrefs().getBoolean(context.getString(R.string.pref_dlna_run_media_server), true);
    }

    /**
     * Stores the captor type that CaptureManager.getConfiguredType reads back; null removes it.
     */
    public void setType(CaptureType type) {
        put("type", type == null ? null : type.value);
    }

    public final void put(String key, Object value) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        if (value instanceof Float) {
            prefs.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            prefs.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            prefs.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            prefs.putString(key, (String) value);
        } else if (value instanceof Set) {
            prefs.putStringSet(key, (Set<String>) value);
        } else if (value == null) {
            prefs.remove(key);
        } else {
            throw new IllegalArgumentException("Unsupported type " + value + " for key " + key);
        }
        prefs.commit();
    }
}
