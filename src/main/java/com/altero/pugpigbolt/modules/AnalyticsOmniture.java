/*
 * Sends events and screen states to Adobe Mobile analytics: events go through trackAction and
 * screens through trackState, both with dimension keys shortened. The constructor copies the
 * non-empty names from the config's mappedUserInfo array into a list, then gives Adobe the app
 * context and starts collecting lifecycle data. setEnabled and setUserInfo do nothing.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsOmniture extends AnalyticsProvider {
    // TODO: manage enabled

    protected List<String> mappedUserInfo = new ArrayList<>();

    public AnalyticsOmniture(BoltConfig.OmnitureConfig config, boolean isEnabled) {
        super(config, isEnabled);
        for (int i=0; i<config.mappedUserInfo.length(); i++) {
            String value = config.mappedUserInfo.optString(i);
            // Empty entries in the config array are skipped.
            if (!TextUtils.isEmpty(value)) {
                mappedUserInfo.add(value);
            }
        }
        // The context is set before lifecycle data collection starts.
        Config.setContext(App.getContext());
        Config.collectLifecycleData();
    }

    @Override
    public void sendEvent(@NonNull String event, @NonNull String category, String unused, @Nullable Map<String, String> dimensionValues) {
        Map<String, Object> values = convertDimensions(dimensionValues);
        Analytics.trackAction(event, values);
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dataValues) {
        Map<String, Object> values = convertDimensions(dataValues);
        Analytics.trackState(screenName, values);
    }

    /**
     * Returns an empty map for null input; keys are shortened through shortDimensionFor, and
     * values are kept as given.
     */
    private Map<String, Object> convertDimensions(@Nullable Map<String,String> dimensionValues) {
        Map<String,Object> results = new HashMap<>();
        if (dimensionValues == null) {
            return results;
        }
        for (Map.Entry<String,String> entry: dimensionValues.entrySet()) {
            results.put(com.altero.pugpigbolt.net.analytics.Analytics.Dimension.shortDimensionFor(entry.getKey()), entry.getValue());
        }
        return results;
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> arrayDimensions) {

    }
}
