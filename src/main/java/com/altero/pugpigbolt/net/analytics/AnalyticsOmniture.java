/*
 * Reports events and screen states to Adobe Mobile analytics. The constructor records any
 * non-empty mappedUserInfo strings from the config. Whether or not a config was given, it then
 * sets the Adobe context and starts lifecycle data collection. Events become trackAction calls and
 * screens become trackState calls, both with dimensions converted to their short names.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.text.TextUtils;

import com.adobe.mobile.Config;
import com.altero.pugpigbolt.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsOmniture implements Analytics {
    /**
     * Holds only the non-empty entries of the config's mappedUserInfo array, in array order; it
     * stays empty when there is no config or no array.
     */
    protected List<String> mappedUserInfo = new ArrayList<>();

    public AnalyticsOmniture(JSONObject config) {
        if (config != null) {

            JSONArray mappedUserInfo = config.optJSONArray("mappedUserInfo");

            if (mappedUserInfo != null) {
                for (int i = 0; i < mappedUserInfo.length(); i++) {
                    String s = mappedUserInfo.optString(i);
                    if (!TextUtils.isEmpty(s)) {
                        this.mappedUserInfo.add(s);
                    }
                }
            }
        }

        Config.setContext(App.getContext());
        Config.collectLifecycleData();
    }

    @Override
    public void sendEvent(String actionName, String category, AnalyticsParam param, Map<String, String> dimensions) {
        com.adobe.mobile.Analytics.trackAction(actionName, convertDimensions(dimensions));
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setScreen(Activity activity, String activityName, Map<String, String> dimensions) {
        com.adobe.mobile.Analytics.trackState(activityName, convertDimensions(dimensions));
    }

    private Map<String,Object> convertDimensions (Map<String, String> pugpigDimensions) {

        Map<String, Object> adobeDimensions = new HashMap<>();

        Iterator it = pugpigDimensions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = (Map.Entry)it.next();

            // Adobe receives the short names from Dimension.shortDimensionFor rather than the
            // string names the other trackers use. Keys that shorten to the same name keep the
            // value iterated last.
            String s = Dimension.shortDimensionFor(pair.getKey());
            adobeDimensions.put(s, pair.getValue());
        }

        return adobeDimensions;
    }
}
