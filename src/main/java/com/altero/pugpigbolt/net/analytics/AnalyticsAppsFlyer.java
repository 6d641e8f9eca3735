/*
 * Forwards app analytics to AppsFlyer. The constructor starts the AppsFlyer SDK from a config dev
 * key and, when a Firebase app exists, registers the Firebase messaging token for uninstall
 * tracking. Events and screen views are then logged through the shared AppsFlyerLib instance. Both
 * logging paths pass their dimension map through formatParams, which renames a few known keys to
 * AppsFlyer "af_" parameters and converts the rest with Analytics.Dimension.stringDimensionFor.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsAppsFlyer implements Analytics {

    public AnalyticsAppsFlyer(JSONObject config) {

        if (config != null) {
            String appsFlyerDevKey = config.optString("appsFlyerDevKey");

            if (!TextUtils.isEmpty(appsFlyerDevKey)) {
                // When the app context is not an Application, initialisation is skipped without
                // any log and the SDK stays unstarted.
                if (App.getContext() instanceof Application) {
                    AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, App.getContext());
                    AppsFlyerLib.getInstance().start(App.getContext());

                    if (!FirebaseApp.getApps(App.getContext()).isEmpty()) {
                        // The token arrives asynchronously and only a success listener is
                        // attached, so the uninstall token is set only when the fetch succeeds.
                        FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(token -> AppsFlyerLib.getInstance().updateServerUninstallToken(App.getContext(), token));
                    } else {
                        App.getLog().w("AppsFlyer has no firebase app");
                    }
                }
            } else {
                App.getLog().w("AppsFlyer missing dev key");
            }
        }
    }

    @Override
    public void sendEvent(String actionName, String category, AnalyticsParam param, Map<String, String> dimensions) {
        Map<String, Object> eventDimensions = formatParams(dimensions);

        String afEvent;

        // Three action names map to AppsFlyer standard events, e.g. "BoltShare" becomes
        // "af_share"; any other name is logged unchanged.
        switch(actionName){
            case "BoltLogin":
                afEvent = "af_login";
                break;
            case "BoltShare":
                afEvent = "af_share";
                break;
            case "BoltSubscriptionPurchase":
                afEvent = "af_purchase";
                break;
            default:
                afEvent = actionName;
        }

        AppsFlyerLib.getInstance().logEvent(App.getContext(), afEvent, eventDimensions);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setScreen(Activity activity, String activityName, Map<String, String> dimensions) {
        Map<String, Object> eventDimensions = formatParams(dimensions);
        // Put after formatParams, so the screen name replaces any af_content_id derived from a
        // "pugpigID#17" dimension.
        eventDimensions.put("af_content_id", activityName);
        AppsFlyerLib.getInstance().logEvent(App.getContext(), "af_content", eventDimensions);
    }

    private Map<String,Object> formatParams (Map<String, String> pugpigDimensions) {

        Map<String, Object> formattedParams = new HashMap<>();

        Iterator it = pugpigDimensions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = (Map.Entry)it.next();
            if (Analytics.Dimension.equals(pair.getKey(), "pugpigID#17")) {
                formattedParams.put("af_content_id", pair.getValue());
            } else if (Analytics.Dimension.equals(pair.getKey(), "internalPriceAmount")) {
                try {
                    // A value such as "4.99" becomes 4.99f; a non-numeric value like "free"
                    // throws, and the price is simply left out of the event.
                    formattedParams.put("af_price", Float.valueOf(pair.getValue()));
                } catch (NumberFormatException ignored) {}
            } else if (Analytics.Dimension.equals(pair.getKey(), "internalPriceCurrency")) {
                formattedParams.put("af_currency", pair.getValue());
            } else if (Analytics.Dimension.equals(pair.getKey(), "internalTransactionId")) {
                formattedParams.put("af_receipt_id", pair.getValue());
            } else {
                // Keys with no special mapping are converted by stringDimensionFor; if two keys
                // convert to the same name, the one iterated later wins.
                String formattedKey = Analytics.Dimension.stringDimensionFor(pair.getKey());
                formattedParams.put(formattedKey, pair.getValue());
            }
        }

        return formattedParams;
    }
}
