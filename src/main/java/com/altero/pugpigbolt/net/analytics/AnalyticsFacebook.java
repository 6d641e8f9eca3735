/*
 * Sends app events to Facebook App Events. The constructor configures and initialises the Facebook
 * SDK and creates an AppEventsLogger only when the config supplies an app ID, a display name and a
 * client token. sendEvent packs the category, the parameter and the dimensions into a Bundle for
 * that logger. Screen views and enable toggles are ignored.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.altero.pugpig.util.Log;
import com.altero.pugpigbolt.App;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsFacebook implements Analytics {

    /**
     * Stays null when the config is missing or incomplete, which turns every sendEvent into a
     * no-op.
     */
    private AppEventsLogger logger;

    public AnalyticsFacebook(@Nullable JSONObject config){

        if (config == null) {
            Log.log("Facebook - No AnalyticsFacebook object in config.plist");
        } else {
            String appID = config.optString("appID");
            String displayName = config.optString("displayName");
            String clientToken = config.optString("clientToken");

            if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(displayName) || TextUtils.isEmpty(clientToken)) {
                Log.log("Facebook - Missing or invalid 'appID', 'displayName' or 'clientToken' in config");
            } else {
                FacebookSdk.setApplicationId(appID);
                FacebookSdk.setApplicationName(displayName);
                FacebookSdk.setClientToken(clientToken);

                Context context = App.getContext();

                // Initialize the SDK before executing any other operations
                FacebookSdk.sdkInitialize(context);

                FacebookSdk.setAutoLogAppEventsEnabled(true);

                FacebookSdk.setAdvertiserIDCollectionEnabled(true);

                logger = AppEventsLogger.newLogger(context);

            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // nothing - just here to meet the interface contract
    }

    @Override
    public void setScreen(Activity activity, String s, Map<String, String> customDimensions) {
    }

    @Override
    public void sendEvent(String actionName, String category, AnalyticsParam param, Map<String, String> dimensions){

        if (logger == null) {
            return;
        }

        Bundle bundle = new Bundle();

        // Null or empty category and parameter values are left out of the bundle rather than sent
        // as blank strings.
        if (!TextUtils.isEmpty(category)) {
            bundle.putString("pugpigCategory", category);
        }

        if (!TextUtils.isEmpty(param.value)) {
            bundle.putString("pugpigParam", param.value);
        }

        for(Map.Entry<String, String> entry: dimensions.entrySet()) {
            // The count includes pugpigCategory and pugpigParam, so with both present at most 23
            // dimensions are added. A dimension whose formatted key repeats one already in the
            // bundle overwrites it without raising the size.
            if (bundle.size() == 25) {
                // at most 25 params per event
                break;
            }
            String formattedKey = Analytics.Dimension.stringDimensionFor(entry.getKey());
            bundle.putString(formattedKey, entry.getValue());
        }

        logger.logEvent(actionName, bundle);
    }
}
