/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and stores whole
 * objects as JSON through Gson, using WebService's adapter for Date fields. Every write goes
 * through apply, which updates the in-memory values at once and writes to disk in the background.
 * A stored object that no longer parses is deleted on read rather than raising an error.
 */
package com.zenradex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zenradex.core.web.WebService;

import java.lang.reflect.Type;
import java.util.Date;

public class StorageService {
    private final SharedPreferences preferences;
    private final Gson gson;

    public StorageService(Context context) {
        preferences = getPreferences(context);
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new WebService.DateAdapter()).create();
    }

    /**
     * Static, package-visible access to the same preferences, for callers that hold no instance.
     */
    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * A missing key gives null. Text that Gson cannot parse is deleted, so later reads give null
     * instead of failing again. The caller picks T, so the requested type must match what was
     * stored.
     */
    public <T> T getObject(String key, Type type) {
        String json = preferences.getString(key, null);
        if (json == null)
            return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            remove(key);
            return null;
        }
    }

    public void setObject(String key, Object value) {
        // A null value deletes the key, so getObject then returns null.
        if (value == null)
            remove(key);
        else
            setString(key, gson.toJson(value));
    }
}
