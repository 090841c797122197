package com.talleren.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. AppPreferenceManager and GcmUtils read and write it; every put is
 * saved at once.
 */
public class AppPreference {

    private static final String PREFERENCES_NAME = "talleren_preferences";

    private final SharedPreferences preferences;

    private AppPreference(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences object per file, so every wrapper returned here works on
     * the same data.
     */
    public static AppPreference getAppPreferences(Context context) {
        return new AppPreference(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /** Removes every key. */
    public void clearAllPreferences() {
        preferences.edit().clear().apply();
    }
}
