/*
 * Sends page-view tracking to Permutive. The constructor parses the workspace ID and API key as
 * UUIDs, builds the client and registers for activity lifecycle callbacks. If parsing fails, the
 * client stays null, and sendEvent, setScreen and setUserInfo then do nothing. While a tab
 * container activity is showing content, setScreen closes that activity's earlier tracker and
 * opens a new one, and didScroll records the deepest scroll fraction. Pause and resume are
 * forwarded to the open tracker. The tracker is closed with the recorded depth when the next
 * screen is set or when the activity is destroyed.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.AnalyticsScrollDepthTracking;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.permutive.android.EventProperties;
import com.permutive.android.PageTracker;
import com.permutive.android.Permutive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Enables and configures the use of Permutive as an analytics provider
 */
public class AnalyticsPermutive extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks, AnalyticsScrollDepthTracking {

    /**
     * Null when either config key did not parse as a UUID; every method that uses the client
     * checks this first.
     */
    private Permutive permutive;

    /**
     * Holds the one open page tracker for each activity; the weak keys let an entry drop out once
     * the activity is no longer referenced elsewhere.
     */
    private final WeakHashMap<Activity, PageTracker> pageTrackers = new WeakHashMap<>();
    /**
     * Holds the name and URI each tracker was opened with; they are used only in the log line
     * written when it closes.
     */
    private final WeakHashMap<Activity, Pair<String, Uri>> pageInfo = new WeakHashMap<>();
    /**
     * Holds the largest offset.y / content height value seen for the activity's current page; it
     * is removed when that page's tracker is closed.
     */
    private final WeakHashMap<Activity, Float> scrollDepths = new WeakHashMap<>();

    public AnalyticsPermutive(BoltConfig.PermutiveConfig config, boolean enabled) {
        super(config, enabled);

        App.getLog().d("AnalyticsPermutive: initialised with params workspaceId: %s, apiKey: %s, developerMode: %s", config.workspaceId, config.apiKey, config.developerMode ? "true" : "false");

        UUID workspaceId = null;
        UUID apiKey = null;
        try {
            // Both keys are parsed inside one try. A null or malformed value throws, and the early
            // return leaves permutive null and skips the lifecycle registration below.
            workspaceId = UUID.fromString(config.workspaceId);
            apiKey = UUID.fromString(config.apiKey);
        } catch (IllegalArgumentException | NullPointerException e) {
            App.getLog().d("AnalyticsPermutive: failed to initalise: %s", e.getMessage());
            return;
        }

        this.permutive = new Permutive.Builder()
                .context(App.getContext())
                .workspaceId(workspaceId)
                .apiKey(apiKey)
                .build();
        this.permutive.setDeveloperMode(config.developerMode);

        // Callbacks are registered only when the app context is an Application. Without them,
        // trackers are not paused, resumed or closed on destroy, and they end only when setScreen
        // replaces them.
        if (App.getContext() instanceof Application) {
            ((Application)App.getContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void sendEvent(String event, String category, String label, Map<String, String> dimensionValues) {
        if (this.permutive != null) {
            // Only the logout event is acted on: setting an empty identity list clears the
            // identity. Every other event is ignored.
            if ("BoltLogout".equals(event)) {
                this.permutive.setIdentity(new ArrayList<String>());
                App.getLog().d("AnalyticsPermutive: identity cleared");
            }
        }
    }

    @Override
    public void setScreen(Activity instance, String title, Map<String, String> params) {
        // Only content screens inside a tab container are tracked; any other screen leaves the
        // activity's existing tracker running.
        boolean isContentScreen = instance instanceof TabContainerActivity && ((TabContainerActivity)instance).isViewingContent();
        if (this.permutive != null && isContentScreen) {
            // Closing first reports the previous page's scroll depth and ends it, before the new
            // tracker takes its slot in the map.
            closePageTrackerForActivity(instance);

            String url = Analytics.Dimension.stringValue("pugpigURL", params);
            // A missing or empty URL becomes an empty Uri rather than null, so trackPage and the
            // log line always receive a Uri.
            Uri uri = Uri.parse(TextUtils.isEmpty(url) ? "" : url);

            String name = Analytics.Dimension.stringValue("pugpigPageName", params);
            if (name == null) name = "";

            // The tracker and its name/URI pair go in under the same activity key, so
            // closePageTrackerForActivity can remove both together.
            pageTrackers.put(instance, this.permutive.trackPage(eventPropertiesForDimensions(params), name, uri, null));
            pageInfo.put(instance, new Pair<>(name, uri));

            App.getLog().d("AnalyticsPermutive: Began page tracker - name: %s, url: %s", name, uri.toString());
        }
    }

    /**
     * Builds nested properties: content holds type and an article object (title, section,
     * authors), and user holds status. Empty values are skipped. For example, {pugpigPageName:
     * "Home", pugpigSubscriberStatus: ""} gives content.article.title "Home" and an empty user
     * object.
     */
    private EventProperties eventPropertiesForDimensions(Map<String, String> params) {
        EventProperties.Builder eventProperties = new EventProperties.Builder();
        EventProperties.Builder article = new EventProperties.Builder();
        EventProperties.Builder content = new EventProperties.Builder();
        EventProperties.Builder user = new EventProperties.Builder();

        for (Map.Entry<String,String> entry : params.entrySet()) {
            if (Analytics.Dimension.equals(entry.getKey(), "pugpigPageName")) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    article.with("title", entry.getValue());
                }
            } else if (Analytics.Dimension.equals(entry.getKey(), "pugpigSection")) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    article.with("section", entry.getValue());
                }
            } else if (Analytics.Dimension.equals(entry.getKey(), "pugpigAuthor")) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    article.with("authors", entry.getValue());
                }
            } else if (Analytics.Dimension.equals(entry.getKey(), "pugpigPageType")) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    content.with("type", entry.getValue());
                }
            } else if (Analytics.Dimension.equals(entry.getKey(), "pugpigSubscriberStatus")) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    user.with("status", entry.getValue());
                }
            }
        }
        // The article object is nested even when it is empty, so content always carries an article
        // key.
        content.with("article", article.build());

        eventProperties.with("content", content.build());
        eventProperties.with("user", user.build());

        // These three keys take their values from EventProperties getters, not from params.
        eventProperties.with("isp_info", EventProperties.getISP_INFO());
        eventProperties.with("geo_info", EventProperties.getGEO_INFO());
        eventProperties.with("ip_address", EventProperties.getIP_ADDRESS_HASH());

        return eventProperties.build();
    }

    /**
     * Left empty, so enabling or disabling at runtime does not change this provider.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setUserInfo(Map<String, String> serialisableInfo, Map<String, List<String>> interestInfo) {
        if (this.permutive != null) {
            String userId = Analytics.UserDimension.userID(serialisableInfo);
            // Identity is set only when a user ID is present; a missing ID keeps whatever identity
            // was set earlier.
            if (userId != null) {
                this.permutive.setIdentity(userId);
                App.getLog().i("AnalyticsPermutive: explicit identity %s", userId);
            }
        }
    }

    @Override
    public void didScroll(Activity instance, Point offset, Size contentSize) {
        if (instance instanceof TabContainerActivity && ((TabContainerActivity)instance).isViewingContent()) {
            // For example, an offset of 600 on a 2000-high page gives 0.3. A later scroll back to
            // 200 (0.1) keeps 0.3, because only the maximum is stored.
            float scrollDepth = (float) offset.y / contentSize.getHeight();
            Float prevScrollDepth = scrollDepths.get(instance);
            if (prevScrollDepth == null) prevScrollDepth = 0f;
            scrollDepths.put(instance, Math.max(scrollDepth, prevScrollDepth));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only activities with an open tracker are affected; all others are ignored.
        PageTracker pageTracker = pageTrackers.get(activity);
        if (pageTracker != null) {
            pageTracker.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PageTracker pageTracker = pageTrackers.get(activity);
        if (pageTracker != null) {
            pageTracker.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Ends the page when its activity goes away, reporting whatever depth was recorded up to
        // then.
        closePageTrackerForActivity(activity);
    }

    /**
     * Removes all three entries for the activity at once, so the next page starts from depth 0.
     * When no tracker is open, nothing is sent, but any stored depth is still cleared.
     */
    private void closePageTrackerForActivity(Activity instance) {
        Float scrollDepth = scrollDepths.remove(instance);
        // A page that never reported a scroll is closed with a depth of 0.
        if (scrollDepth == null) scrollDepth = 0f;
        PageTracker pageTracker = pageTrackers.remove(instance);
        Pair<String, Uri> pageInfo = this.pageInfo.remove(instance);
        if (pageTracker != null) {
            String name = pageInfo != null ? pageInfo.first : "null";
            String url = pageInfo != null ? pageInfo.second.toString() : "null";
            // The depth is set before close so it is included in the page's final report.
            pageTracker.updatePercentageViewed(scrollDepth);
            try {
                // A failed close is only logged. The entries are already removed, so the tracker
                // is not closed again.
                pageTracker.close();
                App.getLog().d("AnalyticsPermutive: Closed page tracker - title: %s, url: %s, scrollDepth: %.2f", name, url, scrollDepth);
            } catch (IOException e) {
                App.getLog().d("AnalyticsPermutive: Failed to close page tracker - title: %s, url: %s, %s", name, url, e.getLocalizedMessage());
            }
        }
    }
}
