/*
 * Sends events, screen views and People properties to Mixpanel, adding build, configuration and
 * publication identifiers to every event. The constructor gets the instance, picks the server (the
 * default when the config is blank) and identifies with the current distinct id. It also registers
 * itself for lifecycle callbacks so data is flushed whenever an activity is destroyed. setUserInfo
 * switches to the logged-in user's id and turns on canSetUserDimensions. After that, props also
 * copies three status dimensions into People, sending a value only when it changes. A BoltLogout
 * event resets the identity and clears those caches. The server URL is set again before each group
 * of Mixpanel calls.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks {
    private final MixpanelAPI mixpanel;
    /**
     * These hold the last values written to People for the three status keys; null means nothing
     * has been written since login or reset.
     */
    private String cachedSubscriberStatus;
    private String cachedHasSingleIssuePurchases;
    private String cachedNotificationStatus;
    private final String server;
    /**
     * False until setUserInfo sees a non-empty user id, and set back to false on logout, so status
     * values only reach People for an identified user.
     */
    private boolean canSetUserDimensions = false;

    public AnalyticsMixPanel(BoltConfig.MixPanelConfig config, boolean isEnabled) {
        super(config, isEnabled);
        MPLog.setLevel(AppUtils.isDebugMode() ? Log.VERBOSE : Log.WARN);
        mixpanel = MixpanelAPI.getInstance(App.getContext(), config.token, true, null, null, false);
        // A null or empty config server falls back to the public Mixpanel API host.
        server = TextUtils.isEmpty(config.server) ? "https://api.mixpanel.com" : config.server;
        mixpanel.setServerURL(server);
        // Events and People updates share the current distinct id until setUserInfo picks a user
        // id.
        mixpanel.identify(mixpanel.getDistinctId());
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        if (App.getContext() instanceof Application) {
            ((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
        }
        App.getLog().i("Mixpanel Identity %s", mixpanel.getDistinctId());
    }

    @Override
    public void sendEvent(@NonNull String event, @NonNull String category, String label, @Nullable Map<String, String> dimensionValues) {
        mixpanel.setServerURL(server);
        JSONObject props = props(category, dimensionValues);
        mixpanel.track(event, props);
        // Reset happens after tracking, so the logout event is still attributed to the logged-in
        // identity. The next user's statuses are then set on People afresh.
        if ("BoltLogout".equals(event)) {
            mixpanel.reset();
            canSetUserDimensions = false;
            cachedSubscriberStatus = cachedHasSingleIssuePurchases = cachedNotificationStatus = null;
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dataValues) {
        // The screen name is put into the caller's map as a dimension, then sent as an event named
        // "setScreen" with an empty category, so no category property is added.
        dataValues.put("pugpigScreenName", screenName);
        sendEvent("setScreen", "", null, dataValues);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Queued data is flushed before the opt-in state changes.
        if (mixpanel!=null) {
            mixpanel.setServerURL(server);
            mixpanel.flush();
            if (enabled) {
                mixpanel.optInTracking();
            } else {
                mixpanel.optOutTracking();
            }
        }
    }

    /**
     * Each event gets the Bolt version, the configuration version and the timeline or storefront
     * version, then a category if one is non-empty, then every dimension under its short name,
     * then the app and publication identifiers from config.
     */
    private JSONObject props(@Nullable String category, @Nullable Map<String, String> dimensionValues) {
        JSONObject props = new JSONObject();
        JSONUtils.put(props, "pugpigBoltVersion", "4.6.3");
        JSONUtils.put(props, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(props, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());

        if (!TextUtils.isEmpty(category)) {
            JSONUtils.put(props, "category", category);
        }

        for(Map.Entry<String, String> entry: dimensionValues != null ? dimensionValues.entrySet() : Collections.<Map.Entry<String, String>>emptySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null key or value are skipped completely, both as event properties
            // and as People updates.
            if (key!=null && value!=null) {
                // Example: after login, a subscriber status of "active" on two events is set on
                // People once, and a later "lapsed" is set again; the event properties carry the
                // value every time.
                if (canSetUserDimensions) {
                    switch (key) {
                        case "pugpigNotificationsAllowedStatus":
                            if (!value.equals(cachedNotificationStatus)) {
                                cachedNotificationStatus = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
                            }
                            break;
                        case "pugpigSubscriberStatus":
                            if (!value.equals(cachedSubscriberStatus)) {
                                cachedSubscriberStatus = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
                            }
                            break;
                        case "pugpigHasSingleIssuePurchases":
                            if (!value.equals(cachedHasSingleIssuePurchases)) {
                                cachedHasSingleIssuePurchases = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
                            }
                            break;
                    }
                }
                JSONUtils.put(props, Analytics.Dimension.shortDimensionFor(key), value);
            }
        }

        BoltConfig.AppIdentifiersConfig ids = App.getConfig().appIdentifiers;
        JSONUtils.put(props, "pugpigAppName", ids.app_name);
        JSONUtils.put(props, "pugpigAccountName", ids.account_name);
        JSONUtils.put(props, "pugpigAccountCode", ids.account_code);
        JSONUtils.put(props, "pugpigAccountExternalID", ids.account_external_id);
        JSONUtils.put(props, "pugpigPublicationName", ids.publication_name);
        JSONUtils.put(props, "pugpigPublicationCode", ids.publication_code);
        JSONUtils.put(props, "pugpigPublicationExternalID", ids.publication_external_id);
       return props;
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> arrayDimensions) {
        // With no user id, nothing changes, and canSetUserDimensions keeps its current value.
        String userId = Analytics.UserDimension.userID(userInfo);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        BoltConfig.AppIdentifiersConfig ids = App.getConfig().appIdentifiers;

        if (isAggregate) {
            // Example: publication code "pub" and user id "123" give the distinct id "pub.123".
            userId = ids.publication_code + "." + userId;
        }

        canSetUserDimensions = true;
        mixpanel.setServerURL(server);
        MixpanelAPI.People people = mixpanel.getPeople();
        // Identify runs only when the id differs from the current distinct id, so repeated calls
        // don't identify the same user again; "User ID" is set on People at that point.
        if (!TextUtils.equals(userId, mixpanel.getDistinctId())) {
            mixpanel.identify(userId);
            people.set("User ID", userId);
            App.getLog().d("Mixpanel explicit identity: %s", userId);
        }

        for (String key : userInfo.keySet()) {
            // The id key is skipped here because it is already used as the distinct id.
            if (!key.equals("http://schema.pugpig.com/user/id")) {
                people.set(Analytics.UserDimension.shortDimensionFor(key),
                        Analytics.UserDimension.stringValue(key, userInfo));
            }
        }

        // The app and publication identifiers are written to People on every call, not only when
        // the identity changes.
        people.set("Pugpig App Name", ids.app_name);
        people.set("Pugpig Account Name", ids.account_name);
        people.set("Pugpig Account Code", ids.account_code);
        people.set("Pugpig Account External ID", ids.account_external_id);
        people.set("Pugpig Publication Name", ids.publication_name);
        people.set("Pugpig Publication Code", ids.publication_code);
        people.set("Pugpig Publication External ID", ids.publication_external_id);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Queued events are flushed each time any activity is destroyed.
        mixpanel.flush();
    }
}
