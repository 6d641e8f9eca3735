/*
 * Builds every shared service once, when the process starts. Host.onCreate runs the private
 * constructor, which publishes itself as INSTANCE, reads assets/config.json into the static
 * BoltConfig, and then creates the store, log, downloader, paywall, auth, ads, consent and
 * analytics objects in dependency order. The static getters hand those objects to the rest of the
 * app, so none of them may be called before Host.onCreate has run. Settings live in the key-value
 * store under path keys, and the timeline version is read from the timeline's cached download.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.altero.pugpigbolt.app.BuildConfig;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.io.DiskCache;
import com.altero.pugpigbolt.io.KVStore;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.Downloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.auth.Auth;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's parts, created when the app starts.
 */
public class App {
    public static App INSTANCE;

    public final KVStore kvStore;
    public String sourceBaseUrl;
    /** Null when the config asks for no consent. */
    public ConsentProvider consentProvider;

    private final Application context;
    private static Log log;
    private static BoltConfig config;
    private static AnalyticsDispatcher analytics;
    private static Downloader downloader;
    private static MeteredPaywallManager paywallManager;
    private static Auth auth;
    private static AdProvider adProvider;
    private static String memoizedTimelineVersion;

    private static final String ADMIN_CODE_KEY = "/settings/adminModeCode";
    private static final String CONFIGURATION_MODE_KEY = "/settings/configurationModeActive";

    /**
     * The Application in the manifest. App itself can't be one: its static getTheme() would clash with
     * Context.getTheme().
     */
    public static class Host extends Application implements Configuration.Provider {
        @Override
        public void onCreate() {
            // super.onCreate() runs first. After that, constructing App is enough: the constructor
            // stores itself in INSTANCE, which keeps it reachable.
            super.onCreate();
            new App(this);
        }

        @NonNull
        @Override
        public Configuration getWorkManagerConfiguration() {
            // WorkManager asks the Application for its configuration, and this one holds only the
            // library defaults.
            return new Configuration.Builder().build();
        }
    }

    private App(Application context) {
        // INSTANCE is published first because AnalyticsDispatcher's constructor, run at the end,
        // reads App.INSTANCE.consentProvider.
        INSTANCE = this;
        this.context = context;
        // The store is created before the Log, because Log reads the saved log level from it, and
        // before paywall, auth and consent, which keep their state in it.
        kvStore = new KVStore(context);
        log = new Log(kvStore);
        try (InputStream in = context.getAssets().open("config.json")) {
            config = new BoltConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure stops the app here rather than leaving config null for the static
            // getters: a missing asset, malformed JSON, a missing required key or an unparsable
            // theme colour.
            throw new IllegalStateException("assets/config.json can't be read", e);
        }
        sourceBaseUrl = config.sourceBaseUrl;
        downloader = new Downloader(new DiskCache(new File(context.getCacheDir(), "bolt")));
        paywallManager = new MeteredPaywallManager(kvStore);
        auth = new Auth(config.vouchersEnabled, kvStore);
        adProvider = new AdProvider();
        // This must be set before the analytics dispatcher below, whose constructor reads it to
        // decide whether providers start enabled.
        consentProvider = config.consent ? new ConsentProvider(kvStore) : null;
        AppFirebase.initialise();
        analytics = new AnalyticsDispatcher(config);
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public static Log getLog() {
        return log;
    }

    public static BoltTheme getTheme() {
        return config.theme;
    }

    public static BoltConfig getConfig() {
        return config;
    }

    public static AnalyticsDispatcher getAnalytics() {
        return analytics;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static MeteredPaywallManager getPaywallManager() {
        return paywallManager;
    }

    public static Auth getAuth() {
        return auth;
    }

    public static AdProvider getAdProvider() {
        return adProvider;
    }

    public static String getAppId() {
        return BuildConfig.APPLICATION_ID;
    }

    public static String getAdminModeCode() {
        return INSTANCE.kvStore.getString(ADMIN_CODE_KEY, "");
    }

    public static void setAdminModeCode(String code) {
        INSTANCE.kvStore.putString(ADMIN_CODE_KEY, code);
    }

    public static boolean isConfigurationModeActive() {
        // The flag is stored as text. parseBoolean gives true only for "true" in any letter case,
        // so an unset key or any other text reads as false.
        return Boolean.parseBoolean(INSTANCE.kvStore.getString(CONFIGURATION_MODE_KEY, "false"));
    }

    public static void setConfigurationModeActive(boolean active) {
        INSTANCE.kvStore.putString(CONFIGURATION_MODE_KEY, Boolean.toString(active));
    }

    /** Where the timeline is downloaded from. */
    public static String getTimelineUrl() {
        // This is plain concatenation: a base of B gives B/bolt/timeline.json. The same string
        // keys the cache file that getBoltTimelineOrStorefrontVersion reads.
        return INSTANCE.sourceBaseUrl + "/bolt/timeline.json";
    }

    /** The version of the downloaded timeline, or null before one is downloaded. */
    public static String getBoltTimelineOrStorefrontVersion() {
        try {
            // Only the cached copy is read, never the network. A timeline not yet downloaded fails
            // to read with an IOException and so yields null.
            File timeline = downloader.getCache().fileFor(getTimelineUrl());
            return JSONUtils.string(JSONUtils.parse(new String(Files.readAllBytes(timeline.toPath()), StandardCharsets.UTF_8)), "version");
        } catch (IOException e) {
            return null;
        }
    }

    /** The timeline version, read once it is known. */
    public static String getMemoizedBoltTimelineOrStorefrontVersion() {
        // Only a non-null version is kept, so every call reads the cache again until the timeline
        // has been downloaded. Once found, the value stays fixed for the life of the process.
        if (memoizedTimelineVersion == null) {
            memoizedTimelineVersion = getBoltTimelineOrStorefrontVersion();
        }
        return memoizedTimelineVersion;
    }

    /** Opens the link in the app's content view. */
    public static void handleDeepLink(Activity activity, Uri uri) {
        if (activity instanceof TabContainerActivity) {
            ((TabContainerActivity) activity).showContent(uri);
        }
    }

    /** The resumed activity, or null. */
    public static Activity foregroundActivity() {
        // A null resumed field and a get() that returns null both give null.
        return BaseActivity.resumed == null ? null : BaseActivity.resumed.get();
    }
}
