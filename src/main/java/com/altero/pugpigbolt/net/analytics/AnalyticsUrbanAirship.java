/*
 * Connects the app to Airship for analytics, push and user identity. The constructor builds
 * Airship options from the config, takes off, enables user notifications and registers a deep-link
 * listener that stores links on LauncherActivity. Events become Airship custom events and screens
 * are tracked by name only. Firebase tokens and messages are passed to the Airship Firebase
 * integration. setUserInfo syncs custom tag groups, the named user and contact attributes, and
 * keeps the last tag map between calls.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.independent.mindsus.R;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.actions.DeepLinkListener;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.AttributeEditor;
import com.urbanairship.channel.TagGroupsEditor;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class AnalyticsUrbanAirship implements Analytics, Push, AnalyticsUserInfo {

    /**
     * Custom tag keys carry this prefix; the rest of the key is used as the Airship tag group
     * name.
     */
    private static final String CUSTOM_TAG_PREFIX = "http://schema.pugpig.com/custom_tags/";

    /**
     * The last customTags map passed to setUserInfo, empty at first; it decides which tag groups
     * are cleared and whether the next call changed anything.
     */
    private Map<String, List<String>> knownCustomTags = new HashMap<>();

    public AnalyticsUrbanAirship(JSONObject config) {
        AirshipConfigOptions.Builder options = new AirshipConfigOptions.Builder();

        String developmentAppKey = config.optString("developmentAppKey");
        if (!TextUtils.isEmpty(developmentAppKey)) {
            options.setDevelopmentAppKey(developmentAppKey);
        }

        String developmentAppSecret = config.optString("developmentAppSecret");
        if (!TextUtils.isEmpty(developmentAppSecret)) {
            options.setDevelopmentAppSecret(developmentAppSecret);
        }

        String productionAppKey = config.optString("productionAppKey");
        if (!TextUtils.isEmpty(productionAppKey)) {
            options.setProductionAppKey(productionAppKey);
        }

        String productionAppSecret = config.optString("productionAppSecret");
        if (!TextUtils.isEmpty(productionAppSecret)) {
            options.setProductionAppSecret(productionAppSecret);
        }

        String fcmSenderID = config.optString("fcmSenderId");
        if (!TextUtils.isEmpty(fcmSenderID)) {
            App.getLog().w("Urban Airship can no longer set a custom fcmSenderId");
        }

        // Only "EU", in any letter case, picks the EU site; an empty or any other value falls back
        // to "US".
        options.setSite(!config.optString("site").equalsIgnoreCase("EU") ? "US" : "EU");

        options.setInProduction(true);

        // true by default
        options.setAnalyticsEnabled(config.optBoolean("analyticsEnabled", true));

        // When debugLogging is true, Airship logs at DEBUG; otherwise it logs only errors.
        options.setDevelopmentLogLevel(config.optBoolean("debugLogging", false) ? Log.DEBUG : Log.ERROR);

        options.setNotificationAccentColor(App.getTheme().getNotification_icon_colour());

        options.setNotificationIcon(R.drawable.notification_icon);

        options.setSuppressAllowListError(true);

        // takeOff needs the app context to be an Application, and it runs before the
        // UAirship.shared() calls below, which rely on it.
        UAirship.takeOff((Application) App.getContext(), options.build());

        // enable user notifications as soon as we start
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        // Get results of deeplink push notification
        UAirship.shared(new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(@NonNull UAirship airship) {
                airship.setDeepLinkListener(new DeepLinkListener() {
                    @Override public boolean onDeepLink(@NonNull String deepLink) {
                        // Returning true marks the link as handled; here the URI is only stored,
                        // not opened.
                        LauncherActivity.futureDeepLink = Uri.parse(deepLink);
                        return true;
                    }
                });
            }
        });

        App.getLog().i("Urban Airship started in production mode");

        String channelId = UAirship.shared().getChannel().getId();
        // The channel may not exist yet right after takeOff, so a null ID is logged as "unknown".
        App.getLog().i("Urban Airship channel ID " + (channelId != null ? channelId : "unknown"));
    }

    @Override
    public void sendEvent(@NonNull String actionName, String category, @NonNull AnalyticsParam param, @NonNull Map<String, String> dimensions){
        CustomEvent.Builder b = new CustomEvent.Builder(actionName);

        if (category != null) {
            b.addProperty("category", category);
        }

        if (param.value != null) {
            b.addProperty("param", param.value);
        }

        // add mapped dimensions individually
        for(Map.Entry<String, String> entry: dimensions.entrySet()) {
            String value = entry.getValue();
            // Dimensions with null values are skipped, just as a null category or parameter is
            // left out above.
            if (value != null) {
                String formattedKey = Dimension.stringDimensionFor(entry.getKey());
                b.addProperty(formattedKey, value);
            }
        }

        CustomEvent event = b.build();

        UAirship.shared().getAnalytics().addEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setScreen(Activity activity, String activityName, Map<String, String> customDimensions) {
        // screen name, no dimensions
        UAirship.shared().getAnalytics().trackScreen(activityName);
    }

    // Push

    @Override
    public void onNewToken(String token) {
        AirshipFirebaseIntegration.processNewToken(App.getContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The message is processed synchronously, on the thread that delivered it.
        AirshipFirebaseIntegration.processMessageSync(App.getContext(), message);
    }

    //AnalyticsUserInfo

    @Override
    public void setUserInfo(Map<String, String> info, Map<String, List<String>> customTags) {
        // Tags are applied only when they changed; the named user and attributes are always sent.
        boolean tagsChanged = !Objects.equals(knownCustomTags, customTags);

        String userId = UserDimension.userID(info);

        // Set once any group is cleared or set; together with tagsChanged, it decides whether the
        // editor is applied.
        boolean needsTagApply = false;

        TagGroupsEditor editor = UAirship.shared().getChannel().editTagGroups();

        // clear out the tags we saved before
        for (String oldTag: knownCustomTags.keySet()) {
            // Every group from the previous call is blanked first, so a group missing from the new
            // map ends up cleared. For example, a known prefix+"sport" followed by a new map
            // holding only prefix+"news" clears "sport" and sets "news".
            String tagGroup = oldTag.substring(CUSTOM_TAG_PREFIX.length());
            editor.setTag(tagGroup, "");
            needsTagApply = true;
        }
        // tagsChanged was computed before this replacement, so it compares the previous map with
        // the new one.
        knownCustomTags = customTags;

        // now check which of our custom tags we want to apply
        for (String customTag: customTags.keySet()){
            // Keys without the prefix are stored in knownCustomTags but never turned into tag
            // groups.
            if (customTag.startsWith(CUSTOM_TAG_PREFIX)) {
                String tagGroup = customTag.substring(CUSTOM_TAG_PREFIX.length());
                List<String> tags = customTags.get(customTag);
                editor.setTags(tagGroup, new HashSet<>(tags));
                needsTagApply = true;
            }
        }

        // When the new tags equal the known ones, the edits queued above are dropped and no tag
        // change is sent.
        if (needsTagApply && tagsChanged) {
            editor.apply();
        }

        // Identify the user as the contact's named user
        if (!Objects.equals(UAirship.shared().getContact().getNamedUserId(), userId)) {
            // identify runs only when the named user differs from the current one, so repeated
            // calls with the same ID do not identify again.
            UAirship.shared().getContact().identify(userId);
        }

        AttributeEditor attributes = UAirship.shared().getContact().editAttributes();
        for (Map.Entry<String, String> iEntry : info.entrySet()) {
            // Attribute names come from UserDimension.shortDimensionFor, and all entries go out
            // together in the apply below.
            attributes.setAttribute(UserDimension.shortDimensionFor(iEntry.getKey()), iEntry.getValue());
        }
        attributes.apply();
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle pushBundle) {
        // Always returns null, so this class reads no deep link from a push bundle.
        return null;
    }
}
