/*
 * Forwards the app's analytics events and screen views to the AppsFlyer SDK, renaming known Bolt
 * events and dimension keys to AppsFlyer's reserved names. The constructor sets up and starts the
 * SDK only when the app context is an Application. When ROI360 is on, it also builds a purchase
 * client that observes Google Play transactions itself, and sendEvent then drops the app's own
 * purchase events so the two sources don't report the same purchase. sendEvent and setScreen both
 * build their parameters through formatParams. The uninstall token is fetched from Firebase
 * Messaging after start, and only if a Firebase app exists.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.api.InAppPurchaseEvent;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.api.SubscriptionPurchaseEvent;
import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.appsflyer.internal.models.SubscriptionValidationResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsAppsFlyer extends AnalyticsProvider {
    /**
     * Stays null when ROI360 is off or the context is not an Application; it is only kept so the
     * client outlives the constructor.
     */
    private PurchaseClient purchaseClient = null;
    /**
     * Read once from config; it decides both whether the purchase client is built and whether
     * sendEvent suppresses purchase events.
     */
    private final boolean autoTrackPurchases;

    public AnalyticsAppsFlyer(BoltConfig.AppsFlyerConfig config, boolean isEnabled) {
        super(config, isEnabled);
        autoTrackPurchases = config.ROI360;
        // If the context is not an Application, nothing is initialised or started here, yet
        // sendEvent and setScreen still call logEvent.
        if (App.getContext() instanceof Application) {
            AppsFlyerLib.getInstance().init(config.appsFlyerDevKey, null, App.getContext());
            AppsFlyerLib.getInstance().setDebugLog(AppUtils.isDebugMode());
            if (autoTrackPurchases) {
                // Subscriptions and in-app purchases are both logged automatically; setSandbox
                // takes the config flag so test purchases can be marked as such.
                purchaseClient = new PurchaseClient.Builder(App.getContext(), Store.GOOGLE)
                        .logSubscriptions(true)
                        .autoLogInApps(true)
                        .setSandbox(config.sandboxPurchases)
                        .setSubscriptionPurchaseEventDataSource(purchases -> {
                            // The data source only logs the product ids; returning an empty map
                            // attaches no extra parameters to the purchase event.
                            processSubscriptionPurchaseEvents(purchases);
                            return new HashMap<>();
                        })
                        .setInAppPurchaseEventDataSource(purchases -> {
                            processInAppPurchaseEvents(purchases);
                            return new HashMap<>();
                        })
                        .setSubscriptionValidationResultListener(new PurchaseClient.SubscriptionPurchaseValidationResultListener() {
                    @Override
                    public void onResponse(@Nullable Map<String, ? extends SubscriptionValidationResult> map) {
                        if (map != null) {
                            // One log line per validated purchase; on success the trailing word is
                            // empty, so only failures say "failed".
                            map.forEach((__, result) -> {App.getLog().i("AppsFlyer subscription purchase validation %s", result.getSuccess() ? "" : "failed");});
                        }
                    }

                    @Override
                    public void onFailure(@Nullable String errorMessage, @Nullable Throwable throwable) {
                        App.getLog().i("AppsFlyer subscription purchase validation with error %s", errorMessage);
                    }
                }).setInAppValidationResultListener(new PurchaseClient.InAppPurchaseValidationResultListener() {
                    @Override
                    public void onResponse(@Nullable Map<String, ? extends InAppPurchaseValidationResult> map) {
                        if (map != null) {
                            map.forEach((__, result) -> App.getLog().i("AppsFlyer inapp purchase validation %s", result.getSuccess() ? "" : "failed"));
                        }
                    }

                    @Override
                    public void onFailure(@Nullable String errorMessage, @Nullable Throwable throwable) {
                        App.getLog().i("AppsFlyer inapp purchase validation with error %s", errorMessage);
                    }
                }).build();
                // Observing starts once the client is fully built with both listeners, and before
                // the SDK itself is started.
                purchaseClient.startObservingTransactions();
            }
            AppsFlyerLib.getInstance().start(App.getContext());
            // Checked first so Firebase Messaging is only asked for a token when a Firebase app
            // has been initialised; otherwise only a warning is logged.
            if (!FirebaseApp.getApps(App.getContext()).isEmpty()) {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    // The token arrives asynchronously and is passed on only on success; a failed
                    // fetch is ignored.
                    AppsFlyerLib.getInstance().updateServerUninstallToken(App.getContext(), token);
                });
            } else {
                App.getLog().w("AppsFlyer has no firebase app");
            }
        }
    }

    @Override
    public void sendEvent(
            @NonNull String event,
            @NonNull String category,
            String label,
            @Nullable Map<String, String> dimensionValues
    ) {
        // Parameters are built before the switch, so they are the same whichever name the event
        // ends up with.
        Map<String, Object> values = formatParams(dimensionValues);

        // Example: "BoltLogin" is sent as "af_login", while a name such as "BoltArticleView"
        // matches no case and is sent unchanged.
        switch (event) {
            case "BoltSinglePurchase":
            case "BoltSubscriptionPurchase":
                if (autoTrackPurchases) {
                    return; // purchases are logged by the purchase client when autoTrack is enabled
                }
                // Single-issue and subscription purchases both become "af_purchase"; this line is
                // reached only when ROI360 is off.
                event = "af_purchase";
                break;
            case "BoltLogin":
                event = "af_login";
                break;
            case "BoltShare":
                event = "af_share";
                break;
            default:
                break;
        }

        AppsFlyerLib.getInstance().logEvent(App.getContext(), event, values);
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dataValues) {
        Map<String, Object> values = formatParams(dataValues);
        // Put after formatParams, so the screen name replaces any af_content_id that came from a
        // pugpigID dimension.
        values.put("af_content_id", screenName);

        AppsFlyerLib.getInstance().logEvent(App.getContext(), "af_content", values);
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> arrayDimensions) {

    }

    /**
     * Returns an empty map for null input. Four Bolt keys map to AppsFlyer names, and every other
     * key goes through stringDimensionFor. Example: internalPriceAmount "4.99" becomes af_price
     * 4.99f, and internalTransactionId "T1" becomes af_receipt_id "T1".
     */
    private Map<String,Object> formatParams(@Nullable Map<String, String> dimensionValues) {
        Map<String, Object> values = new HashMap<>();
        if (dimensionValues == null) {
            return values;
        }
        for (Map.Entry<String, String> entry : dimensionValues.entrySet()) {
            if (Analytics.Dimension.equals(entry.getKey(), "pugpigID")) {
                values.put("af_content_id", entry.getValue());
            } else if (Analytics.Dimension.equals(entry.getKey(), "internalPriceAmount")) {
                try {
                    values.put("af_price", Float.valueOf(entry.getValue()));
                } catch (NumberFormatException e) {
                    // A price that is not a number, such as "abc", is left out entirely; the
                    // remaining entries are still processed.
                    continue;
                }
            } else if (Analytics.Dimension.equals(entry.getKey(), "internalPriceCurrency")) {
                values.put("af_currency", entry.getValue());
            } else if (Analytics.Dimension.equals(entry.getKey(), "internalTransactionId")) {
                values.put("af_receipt_id", entry.getValue());
            } else {
                values.put(Analytics.Dimension.stringDimensionFor(entry.getKey()), entry.getValue());
            }
        }
        return values;
    }

    /**
     * Builds a log line from each event's product ids, with ":" placed between events but not
     * before the first.
     */
    private void processSubscriptionPurchaseEvents(@NonNull List<? extends SubscriptionPurchaseEvent> purchases) {
        StringBuilder str = new StringBuilder();
        purchases.forEach(e -> {
            if (str.length()>0) {
                str.append(":");
            }
            str.append(e.getProductIds());
        });
        App.getLog().i("AppsFlyer subscription purchaseRevenue tracked: %s", str.toString());
    }

    /**
     * Same joining as for subscriptions, applied to one-off in-app purchases.
     */
    private void processInAppPurchaseEvents(@NonNull List<? extends InAppPurchaseEvent> purchases) {
        StringBuilder str = new StringBuilder();
        purchases.forEach(e -> {
            if (str.length()>0) {
                str.append(":");
            }
            str.append(e.getProductIds());
        });
        App.getLog().i("AppsFlyer inapp purchaseRevenue tracked: %s", str.toString());
    }
}
