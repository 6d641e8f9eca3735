/*
 * Sends analytics events, screen views and user attributes to Braze, and also acts as the push
 * provider by giving Braze the Firebase Messaging token and passing incoming messages to it. The
 * constructor configures Braze with the API key and endpoint, then keeps the instance that every
 * other method uses. Lifecycle callbacks are registered only when the context is an Application.
 * fcmToken remembers the last token given to Braze, so onNewToken skips repeats and
 * getPushIdentifier returns it. Events and screens share mappedDimensions for key shortening and
 * the category property.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.BrazeUser;
import com.braze.configuration.BrazeConfig;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.push.BrazeFirebaseMessagingService;
import com.braze.support.BrazeLogger;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsBraze extends AnalyticsProvider implements Push {

    final Braze braze;
    /**
     * Null until the first token arrives, so getPushIdentifier returns null before then.
     */
    String fcmToken;

    public AnalyticsBraze(BoltConfig.BrazeConfig config, boolean isEnabled) {
        super(config, isEnabled);
        BrazeLogger.setLogLevel(AppUtils.isDebugMode() ? Log.VERBOSE : Log.WARN);
        BrazeConfig brazeConfig = new BrazeConfig.Builder()
                .setApiKey(config.apiKey)
                .setCustomEndpoint(config.endpoint)
                .setHandlePushDeepLinksAutomatically(true)
                .build();

        // configure runs before getInstance so the instance is built with this key and endpoint.
        Braze.configure(App.getContext(), brazeConfig);
        braze = Braze.getInstance(App.getContext());

        if (App.getContext() instanceof Application) {
            ((Application)App.getContext()).registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener(true, true));
        }

        // Asynchronous fetch; a failed task is ignored, and later tokens come in through
        // onNewToken.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                onNewToken(task.getResult());
            }
        });
    }

    @Override
    public void sendEvent(@NonNull String event, @NonNull String category, String unused, @Nullable Map<String, String> dimensionValues) {
        BrazeProperties props = mappedDimensions(category, dimensionValues);
        braze.logCustomEvent(event, props);
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dataValues) {
        // Logged as a custom event named "setScreen" with a null category, so no pugpigCategory
        // property is added.
        braze.logCustomEvent("setScreen", mappedDimensions(null, dataValues));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // only act when the requested state differs from the current one
        if (enabled == Braze.isDisabled()) {
            if (enabled) {
                Braze.enableSdk(App.getContext());
            } else {
                Braze.disableSdk(App.getContext());
            }
        }
    }

    /**
     * A null map adds no dimension properties, and a null or empty category adds no
     * pugpigCategory. Keys are shortened through shortDimensionFor, and values are added as given.
     */
    private BrazeProperties mappedDimensions(@Nullable String category, @Nullable Map<String, String> dimensionValues) {
        BrazeProperties properties = new BrazeProperties();
        for (String key : dimensionValues != null ? dimensionValues.keySet() : Collections.<String>emptySet()) {
            properties.addProperty(Analytics.Dimension.shortDimensionFor(key), dimensionValues.get(key));
        }
        if (!TextUtils.isEmpty(category)) {
            properties.addProperty("pugpigCategory", category);
        }
        return properties;
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> arrayDimensions) {
        if (braze!=null) {
            BrazeUser user = braze.getCurrentUser();
            // Null when there is no current user, so any non-empty id in userInfo then counts as
            // new.
            String userId = user == null ? null : user.getUserId();
            for (Map.Entry<String,String> entry : userInfo.entrySet()) {
                String key = entry.getKey();
                // The id key only switches the Braze user, and only when it is non-empty and
                // differs from the current one. Every other key becomes a custom attribute on the
                // current user, under its shortened name.
                if (key.equals("http://schema.pugpig.com/user/id")) {
                    String newUserId = entry.getValue();
                    if (!TextUtils.isEmpty(newUserId) && !newUserId.equals(userId)) {
                        braze.changeUser(newUserId);
                    }
                } else {
                    braze.getCurrentUser().setCustomAttribute(Analytics.UserDimension.shortDimensionFor(entry.getKey()), entry.getValue());
                }
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Example: the same token delivered twice reaches Braze once; a changed token is
        // registered, remembered and logged.
        if (!token.equals(fcmToken)) {
            braze.setRegisteredPushToken(token);
            fcmToken = token;
            App.getLog().i("AnalyticsBraze: new token %s", token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        App.getLog().i("AnalyticsBraze: message received: %s", message.getData().toString());
        // The whole message goes to Braze, which handles its own push payloads.
        BrazeFirebaseMessagingService.handleBrazeRemoteMessage(App.getContext(), message);
    }

    @Override
    public Uri getDeeplinkfromBundle(@Nullable Bundle message) {
        if (message != null) {
            String uri = message.getString("uri");
            if (uri!=null) {
                return Uri.parse(uri);
            }
        }
        return null;
    }

    @Override
    public String getCampaignFromBundle(@Nullable Bundle message) {
        return message == null ? null : message.getString("PPCampaign");
    }

    @Override
    public String retrieveValueFromPayload(@NonNull RemoteMessage message, String key) {
        Map<String, String> data = message.getData();
        // Values are read from the JSON string in the "extra" data entry; an empty result is
        // returned as null.
        JSONObject payload = JSONUtils.parse(data.get("extra"));
        String value = JSONUtils.string(payload, key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Override
    public String getPushIdentifier() {
        return fcmToken;
    }

    @Override
    public String getPushUserIdentifier() {
        // No user-level push identifier is exposed; this is always null.
        return null;
    }

    @Override
    public void requestPermission(BaseActivity baseActivity) {
        baseActivity.askNotificationPermission();
    }
}
