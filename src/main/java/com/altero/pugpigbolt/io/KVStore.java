/*
 * Wraps one private SharedPreferences file. Reads are direct, and each write goes through apply(),
 * which updates memory at once and saves to disk in the background.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Predicate;

/**
 * The app's persistent key-value store. Keys are paths, e.g. "/my/following".
 */
public class KVStore {
    private final SharedPreferences prefs;

    public KVStore(Context context) {
        prefs = context.getSharedPreferences("kvstore", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void removeWhere(Predicate<String> matches) {
        SharedPreferences.Editor editor = prefs.edit();
        // getAll() is only read here; the removals gather on one editor and are saved by a single
        // apply.
        for (String key : prefs.getAll().keySet()) {
            if (matches.test(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
