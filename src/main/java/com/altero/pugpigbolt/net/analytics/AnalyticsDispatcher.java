/*
 * App creates one dispatcher after the consent provider, and it forwards each call to every
 * provider in the order they were added. Whether providers start enabled comes from stored consent
 * or from the config default, and setEnabled later switches them all together. Only providers
 * implementing AnalyticsScrollDepthTracking receive didScroll, and a provider implementing Push is
 * also exposed as pushDispatcher.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.modules.AnalyticsAppsFlyer;
import com.altero.pugpigbolt.modules.AnalyticsBraze;
import com.altero.pugpigbolt.modules.AnalyticsMixPanel;
import com.altero.pugpigbolt.modules.AnalyticsOmniture;
import com.altero.pugpigbolt.modules.AnalyticsPermutive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the providers that the config names and hands every call on to each of them. Each provider
 * gets its own copy of the dimensions, as some add to them.
 */
public class AnalyticsDispatcher {
    private final List<AnalyticsProvider> providers = new ArrayList<>();
    /** The provider that handles push notifications, or null. */
    public Push pushDispatcher;

    public AnalyticsDispatcher(BoltConfig config) {
        // The stored consent decides; without one, the configured default.
        Boolean consent = App.INSTANCE.consentProvider != null ? App.INSTANCE.consentProvider.getAnalyticsConsent() : null;
        // For example, with no consent provider and analyticsTrackingDefault true, providers start
        // enabled. A stored consent of false disables them whatever the default is.
        boolean enabled = consent != null ? consent : config.analyticsTrackingDefault;
        if (config.omniture != null) providers.add(new AnalyticsOmniture(config.omniture, enabled));
        if (config.appsFlyer != null) providers.add(new AnalyticsAppsFlyer(config.appsFlyer, enabled));
        if (config.braze != null) providers.add(new AnalyticsBraze(config.braze, enabled));
        if (config.mixPanel != null) providers.add(new AnalyticsMixPanel(config.mixPanel, enabled));
        if (config.permutive != null) providers.add(new AnalyticsPermutive(config.permutive, enabled));
        // If more than one provider implements Push, the last one added becomes pushDispatcher.
        // Each provider receives enabled both in its constructor and from setEnabled here.
        for (AnalyticsProvider provider : providers) {
            if (provider instanceof Push) {
                pushDispatcher = (Push) provider;
            }
            provider.setEnabled(enabled);
        }
    }

    public void sendEvent(String event, String category, String label, Map<String, String> dimensionValues) {
        for (AnalyticsProvider provider : providers) {
            provider.sendEvent(event, category, label, copy(dimensionValues));
        }
    }

    public void setScreen(Activity activity, String screenName, Map<String, String> dataValues) {
        for (AnalyticsProvider provider : providers) {
            provider.setScreen(activity, screenName, copy(dataValues));
        }
    }

    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> arrayDimensions) {
        for (AnalyticsProvider provider : providers) {
            // Only userInfo is copied. arrayDimensions is passed on shared, with null turned into
            // an empty map.
            provider.setUserInfo(copy(userInfo), arrayDimensions == null ? Collections.emptyMap() : arrayDimensions);
        }
    }

    public void didScroll(Activity activity, Point offset, Size contentSize) {
        for (AnalyticsProvider provider : providers) {
            if (provider instanceof AnalyticsScrollDepthTracking) {
                ((AnalyticsScrollDepthTracking) provider).didScroll(activity, offset, contentSize);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        for (AnalyticsProvider provider : providers) {
            provider.setEnabled(enabled);
        }
    }

    private static Map<String, String> copy(Map<String, String> values) {
        // Each provider gets a fresh HashMap, never null. With three providers, one sendEvent
        // makes three copies, and a key that one provider adds isn't seen by the next.
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
