package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.Map;

public interface Analytics {

    void sendEvent(String actionName, String category, AnalyticsParam param, Map<String, String> dimensions);

    void setEnabled(boolean enabled);

    void setScreen(Activity activity, String activityName, Map<String, String> dimensions);

    /**
     * A dimension key is a name with an optional "#index", e.g. "pugpigID#17".
     */
    class Dimension {

        /** The name without its index: "pugpigID#17" gives "pugpigID". */
        public static String shortDimensionFor(String key) {
            int hash = key.indexOf('#');
            return hash < 0 ? key : key.substring(0, hash);
        }

        /** The name as a plain string key for SDKs without numbered dimensions: the name without its index. */
        public static String stringDimensionFor(String key) {
            return shortDimensionFor(key);
        }

        /** True when both keys have the same name, whatever their indexes. */
        public static boolean equals(String key, String otherKey) {
            return shortDimensionFor(key).equals(shortDimensionFor(otherKey));
        }

        /** The value of the first dimension named name, or null. */
        public static String stringValue(String name, Map<String, String> dimensions) {
            for (Map.Entry<String, String> entry : dimensions.entrySet()) {
                if (equals(entry.getKey(), name)) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * User info keys are schema URIs, e.g. "http://schema.pugpig.com/user/id".
     */
    class UserDimension {
        public static final String USER_ID = "http://schema.pugpig.com/user/id";

        /** The last path segment of the key: ".../user/subscriber_status" gives "subscriber_status". */
        public static String shortDimensionFor(String key) {
            return key.substring(key.lastIndexOf('/') + 1);
        }

        public static String userID(Map<String, String> userInfo) {
            return stringValue(USER_ID, userInfo);
        }

        /** The value under key, or null. */
        public static String stringValue(String key, Map<String, String> userInfo) {
            return userInfo.get(key);
        }
    }
}
