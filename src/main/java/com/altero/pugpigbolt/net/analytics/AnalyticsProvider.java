package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

/**
 * An analytics provider created by the AnalyticsDispatcher from its section of the config.
 */
public abstract class AnalyticsProvider {
    /** True when the app's account aggregates several publications. */
    protected final boolean isAggregate;

    protected AnalyticsProvider(BoltConfig.ProviderConfig config, boolean isEnabled) {
        this.isAggregate = config.aggregate;
    }

    public abstract void sendEvent(String event, String category, String label, Map<String, String> dimensionValues);

    public abstract void setEnabled(boolean enabled);

    public abstract void setScreen(Activity activity, String screenName, Map<String, String> dataValues);

    public abstract void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> arrayDimensions);
}
