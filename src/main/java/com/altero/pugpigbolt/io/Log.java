/*
 * App creates one Log, which reads the saved level through the KVStore. setUserLogLevel changes
 * the in-memory level and saves it, so the level survives restarts.
 */
package com.altero.pugpigbolt.io;

import java.util.Locale;

/**
 * The app's log, written to the Android log under one tag. Messages below the user's log level, which
 * is kept in the key-value store, are dropped.
 */
public class Log {
    public enum LogLevel { DEBUG, INFO, WARNING, NONE }

    public static final String TAG = "PugpigBolt";
    private static final String LEVEL_KEY = "/settings/logLevel";
    private final KVStore store;
    private LogLevel userLogLevel;

    public Log(KVStore store) {
        this.store = store;
        // valueOf throws IllegalArgumentException if the stored text isn't a LogLevel name; an
        // unset key gives INFO.
        userLogLevel = LogLevel.valueOf(store.getString(LEVEL_KEY, LogLevel.INFO.name()));
    }

    public LogLevel getUserLogLevel() {
        return userLogLevel;
    }

    public void setUserLogLevel(LogLevel level) {
        userLogLevel = level;
        store.putString(LEVEL_KEY, level.name());
    }

    public void d(String format, Object... args) {
        log(LogLevel.DEBUG, android.util.Log.DEBUG, format, args);
    }

    public void i(String format, Object... args) {
        log(LogLevel.INFO, android.util.Log.INFO, format, args);
    }

    public void w(String format, Object... args) {
        log(LogLevel.WARNING, android.util.Log.WARN, format, args);
    }

    private void log(LogLevel level, int priority, String format, Object... args) {
        // Levels compare by declaration order. At INFO, d is dropped while i and w print; NONE
        // drops all three, since nothing logs at NONE.
        if (level.compareTo(userLogLevel) >= 0) {
            // Formatting only when there are arguments lets a message containing a literal % be
            // logged as it is.
            android.util.Log.println(priority, TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
        }
    }
}
