/*
 * Exercises push handling through the app's push dispatcher, which is the Braze provider with the
 * shipped config. It also covers the failure path of Firebase start-up and AppsFlyer's use of
 * Firebase. Results are read from the app log, the Braze SDK, Robolectric's notification manager
 * shadow and the launcher's permission requests.
 */
package com.altero.pugpigbolt.net.firebase;

import static com.altero.pugpigbolt.TestSupport.await;
import static com.altero.pugpigbolt.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.braze.Braze;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Push handling, with the Braze push provider the shipped config names, and Firebase start-up's error paths. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void firebaseInitFailureIsAWarning() {
        App app = App.INSTANCE;
        // With App.INSTANCE cleared, initialise has to log a warning instead of throwing. The
        // instance is put back straight away so the rest of the run still finds the app.
        App.INSTANCE = null;
        AppFirebase.initialise();
        App.INSTANCE = app;
        assertTrue(log(Log.TAG).get(log(Log.TAG).size() - 1).startsWith("FCM init error: "));
    }

    @Test
    public void messagingServiceHandsTokensAndMessagesToThePushProvider() throws Exception {
        // Granting the permission lets the message below be posted as a notification.
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        service.onNewToken("token-1");
        service.onNewToken("token-1");
        // The repeated token is logged only once, so the provider skips a token it already holds.
        assertEquals(1, log(Log.TAG).stream().filter(line -> line.equals("AnalyticsBraze: new token token-1")).count());
        assertEquals("token-1", App.getAnalytics().pushDispatcher.getPushIdentifier());
        assertEquals("token-1", Braze.getInstance(App.getContext()).getRegisteredPushToken());

        service.onMessageReceived(new RemoteMessage.Builder("app").addData("_ab", "true").addData("t", "Headline").addData("a", "Story").build());
        NotificationManager notifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so await polls the notification manager until
        // one appears.
        assertTrue(await(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
    }

    @Test
    public void brazeReadsPushPayloads() {
        Push push = App.getAnalytics().pushDispatcher;
        Bundle bundle = new Bundle();
        bundle.putString("uri", "https://example.com/a");
        bundle.putString("PPCampaign", "spring");
        // The deep link is read from the bundle's uri key and the campaign from PPCampaign. A
        // missing key or a null bundle gives null.
        assertEquals("https://example.com/a", push.getDeeplinkfromBundle(bundle).toString());
        assertEquals("spring", push.getCampaignFromBundle(bundle));
        assertNull(push.getDeeplinkfromBundle(new Bundle()));
        assertNull(push.getCampaignFromBundle(null));
        // The message's extra field holds a JSON object, and values are looked up inside it by
        // key. An empty value, or a message with no extra field, gives null.
        assertEquals("v", push.retrieveValueFromPayload(message("{\"key\":\"v\",\"empty\":\"\"}"), "key"));
        assertNull(push.retrieveValueFromPayload(message("{\"key\":\"v\",\"empty\":\"\"}"), "empty"));
        assertNull(push.retrieveValueFromPayload(new RemoteMessage.Builder("app").build(), "key"));
        assertNull(push.getPushUserIdentifier());
    }

    @Test
    public void launcherAsksThePushProviderForNotificationPermission() {
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // Building the launcher is enough, because its onCreate lets the push provider request
        // POST_NOTIFICATIONS.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void appsFlyerUsesFirebaseForUninstallTrackingWhenItIsThere() throws Exception {
        assertFalse(log(Log.TAG).contains("AppsFlyer has no firebase app"));
        // With Firebase's instances cleared, a newly built AppsFlyer provider finds no Firebase
        // app and logs that.
        FirebaseApp.clearInstancesForTest();
        TestSupport.dispatcher("{appsFlyer:{appsFlyerDevKey:'key'}}");
        assertTrue(log(Log.TAG).contains("AppsFlyer has no firebase app"));
    }

    private static RemoteMessage message(String extra) {
        return new RemoteMessage.Builder("app").addData("extra", extra).build();
    }
}
