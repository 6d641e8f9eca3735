/*
 * Drives each analytics provider through an AnalyticsDispatcher that is built from the shipped
 * config with one analytics section replaced. Each test checks what reaches the provider's SDK:
 * requests to a local server for Braze and Mixpanel, log output for Adobe Mobile and Permutive,
 * and the events ShadowAppsFlyer records for AppsFlyer. The tests share the app's singletons, so
 * several of them wipe, clear or reset stored state before they act.
 */
package com.altero.pugpigbolt.modules;

import static com.altero.pugpigbolt.TestSupport.await;
import static com.altero.pugpigbolt.TestSupport.dispatcher;
import static com.altero.pugpigbolt.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.adobe.mobile.Config;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.appsflyer.api.InAppPurchaseEvent;
import com.appsflyer.api.StorePurchases;
import com.appsflyer.api.SubscriptionPurchaseEvent;
import com.braze.Braze;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Each provider's jobs through the AnalyticsDispatcher, seen at the SDK's boundary. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowAppsFlyer.class)
public class ProvidersTest {
    private static final String USER_ID = Analytics.UserDimension.USER_ID;
    /**
     * The full key of the subscriber-status user dimension. Providers send it under the last part
     * of its path, subscriber_status.
     */
    private static final String STATUS = "http://schema.pugpig.com/user/subscriber_status";
    /**
     * The value already carries its quotes so it can go straight into the unquoted config JSON.
     * The malformed-id test below passes a plain word for the workspace instead.
     */
    private static final String UUID = "'5f1c4d3e-0000-4000-8000-000000000001'";

    @Test
    public void brazeGetsEventsScreensUserInfoAndEnabledState() throws Exception {
        // Wiping Braze's stored data first keeps users and queued events from other tests out of
        // this test's requests.
        Braze.wipeData(App.getContext());
        try (TestSupport.Server server = new TestSupport.Server()) {
            AnalyticsDispatcher dispatcher = dispatcher("{braze:{apiKey:'key',endpoint:'" + server.url() + "'}}");
            // The "#17" index suffix is stripped from the key, and the category travels as
            // pugpigCategory among the event's properties, as the JSON check below expects.
            dispatcher.sendEvent("BoltShare", "Sharing", null, Map.of("pugpigID#17", "p1"));
            dispatcher.setScreen(null, "Home", Map.of("pugpigSection#3", "News"));
            dispatcher.setUserInfo(Map.of(USER_ID, "42", STATUS, "active"), null);
            // Flushing makes Braze send its queued data now, and await then polls until the user
            // attribute has arrived.
            Braze.getInstance(App.getContext()).requestImmediateDataFlush();
            assertTrue(await(() -> server.sent().contains("\"subscriber_status\":\"active\"")));
            assertTrue(server.sent().contains("\"n\":\"BoltShare\",\"p\":{\"pugpigID\":\"p1\",\"pugpigCategory\":\"Sharing\"}"));
            // A screen reaches Braze as a custom event named setScreen that carries the screen's
            // stripped dimensions.
            assertTrue(server.sent().contains("\"n\":\"setScreen\",\"p\":{\"pugpigSection\":\"News\"}"));
            assertEquals("42", Braze.getInstance(App.getContext()).getCurrentUser().getUserId());

            // setEnabled is expected to switch Braze's process-wide disabled flag, which is
            // checked in both directions.
            dispatcher.setEnabled(false);
            assertTrue(Braze.isDisabled());
            dispatcher.setEnabled(true);
            assertFalse(Braze.isDisabled());
        }
    }

    @Test
    public void mixpanelTracksIdentifiesAndOptsOut() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            AnalyticsDispatcher dispatcher = dispatcher("{mixPanel:{token:'token',aggregate:true,server:'" + server.url() + "'}}");
            // Asking for the same token is expected to return the provider's own instance, whose
            // distinct id and queue the test then reads.
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(App.getContext(), "token", true, null, null, false);
            dispatcher.sendEvent("BoltShare", "Sharing", null, Map.of("pugpigID#17", "p1", "pugpigSubscriberStatus", "active"));
            dispatcher.setScreen(null, "Home", Map.of());
            dispatcher.setUserInfo(Map.of(USER_ID, "42", STATUS, "active"), null);
            // With a user id set, the distinct id becomes the publication code and the id joined
            // by a dot, which gives publication.42 here.
            assertEquals("publication.42", mixpanel.getDistinctId());
            dispatcher.sendEvent("BoltRead", "", null, Map.of("pugpigSubscriberStatus", "active"));
            dispatcher.sendEvent("BoltRead", "", null, Map.of("pugpigSubscriberStatus", "active"));
            // Logging out resets the identity, so the distinct id no longer holds the user id.
            dispatcher.sendEvent("BoltLogout", "", null, Map.of());
            assertNotEquals("publication.42", mixpanel.getDistinctId());
            // Once tracking is switched off, later events are not queued, so BoltHidden must never
            // reach the server.
            dispatcher.setEnabled(false);
            dispatcher.sendEvent("BoltHidden", "", null, Map.of());
            mixpanel.flush();
            // /engage is the path that receives the people-profile update from setUserInfo.
            assertTrue(await(() -> server.sent().contains("BoltLogout") && server.sent().contains("/engage")));
            // The half-second pause gives any late request time to arrive before the negative
            // check on BoltHidden.
            Thread.sleep(500);
            String sent = server.sent();
            assertTrue(sent.contains("\"event\":\"BoltShare\""));
            // Every event is expected to carry properties for the app build, the config and the
            // publication, taken from the config.
            assertTrue(sent.contains("\"pugpigBoltVersion\":\"4.6.3\""));
            assertTrue(sent.contains("\"pugpigConfigurationVersion\":\"1\""));
            assertTrue(sent.contains("\"pugpigPublicationCode\":\"publication\""));
            assertTrue(sent.contains("\"category\":\"Sharing\""));
            assertTrue(sent.contains("\"pugpigID\":\"p1\""));
            assertTrue(sent.contains("\"pugpigScreenName\":\"Home\""));
            assertTrue(sent.contains("\"User ID\":\"publication.42\""));
            assertTrue(sent.contains("\"subscriber_status\":\"active\""));
            // Splitting on the pattern and subtracting one counts how often it occurs. For
            // example, one match splits the text into two pieces.
            assertEquals(1, sent.split("\"pugpigSubscriberStatus\":\"active\"},\"\\$token").length - 1);
            assertFalse(sent.contains("BoltHidden"));
        }
    }

    @Test
    public void providersStartWithTheStoredConsentElseTheDefault() throws Exception {
        // Stored consent of false must opt a newly started provider out of tracking.
        App.INSTANCE.kvStore.putString(ConsentProvider.ANALYTICS_CONSENT_KEY, "false");
        // The dispatcher is thrown away. Building it is enough, because the provider applies
        // consent while it starts.
        dispatcher("{mixPanel:{token:'consent'}}");
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(App.getContext(), "consent", true, null, null, false);
        assertTrue(mixpanel.hasOptedOutTracking());
        // After the reset there is no stored answer, so the next provider falls back to the
        // default, which leaves tracking on with the shipped config.
        App.INSTANCE.consentProvider.reset();
        dispatcher("{mixPanel:{token:'consent'}}");
        assertFalse(mixpanel.hasOptedOutTracking());
    }

    @Test
    public void omnitureTracksActionsAndStates() throws Exception {
        // Debug logging makes the Adobe SDK write its hits under the ADBMobile tag, which is all
        // this test can observe.
        Config.setDebugLogging(true);
        AnalyticsDispatcher dispatcher = dispatcher("{omniture:{}}");
        dispatcher.sendEvent("BoltShare", "Sharing", null, Map.of("pugpigID#17", "p1"));
        dispatcher.setScreen(null, "Home", Map.of("pugpigSection#3", "News"));
        // A screen is sent as a state, with its pageName and stripped dimensions as query
        // parameters. await waits for the SDK to log the hit from its own thread.
        assertTrue(await(() -> String.join("\n", log("ADBMobile")).matches("(?s).*&pugpigSection=News&.*pageName=Home&.*")));
        assertTrue(String.join("\n", log("ADBMobile")).matches("(?s).*action=BoltShare.*&pugpigID=p1&.*"));
        // Empty names in mappedUserInfo are dropped, so ['a','','b'] yields [a, b].
        assertEquals(List.of("a", "b"), new AnalyticsOmniture(TestSupport.config("{analytics:{omniture:{mappedUserInfo:['a','','b']}}}").omniture, true).mappedUserInfo);
    }

    @Test
    public void mixpanelFlushesWhenAnActivityIsDestroyed() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The event is only queued here, and nothing flushes it directly.
            dispatcher("{mixPanel:{token:'destroy',server:'" + server.url() + "'}}").sendEvent("BoltRead", "", null, Map.of());
            // Destroying an activity has to make the Mixpanel provider flush, which is what brings
            // BoltRead to the server.
            Robolectric.buildActivity(TabContainerActivity.class).setup().destroy();
            assertTrue(await(() -> server.sent().contains("BoltRead")));
        }
    }

    @Test
    public void appsFlyerMapsEventsAndParameters() throws Exception {
        AnalyticsDispatcher dispatcher = dispatcher("{appsFlyer:{appsFlyerDevKey:'key'}}");
        // The shadow's list is static and shared by all tests. It is cleared after the dispatcher
        // is built, so only the events sent below are compared.
        ShadowAppsFlyer.events.clear();
        // Known event names map to AppsFlyer names, and the internal price, currency and
        // transaction keys map to af_price, af_currency and af_receipt_id. pugpigID becomes
        // af_content_id, and other dimensions pass through with the suffix stripped.
        dispatcher.sendEvent("BoltLogin", "", null, Map.of("pugpigID#17", "p1", "internalPriceAmount", "4.99",
                "internalPriceCurrency", "GBP", "internalTransactionId", "t1", "pugpigSection#3", "News"));
        // A price that is not a number is dropped, which leaves af_share with no values.
        dispatcher.sendEvent("BoltShare", "", null, Map.of("internalPriceAmount", "free"));
        dispatcher.sendEvent("BoltSinglePurchase", "", null, Map.of());
        // An event with no mapping keeps its own name.
        dispatcher.sendEvent("BoltRead", "", null, Map.of());
        // A screen is logged as af_content, with the screen name as content id rather than the
        // pugpigID dimension.
        dispatcher.setScreen(null, "Home", Map.of("pugpigID#17", "p1"));
        // The shadow prints values through a TreeMap, so the keys appear in sorted order.
        assertEquals(List.of("af_login {af_content_id=p1, af_currency=GBP, af_price=4.99, af_receipt_id=t1, pugpigSection=News}",
                "af_share {}", "af_purchase {}", "BoltRead {}", "af_content {af_content_id=Home}"), ShadowAppsFlyer.events);
    }

    @Test
    public void appsFlyerRoi360LeavesPurchasesToThePurchaseClient() throws Exception {
        // This check runs first, so the purchase log lines checked at the end can only come from
        // this dispatcher's start-up.
        assertFalse(String.join("\n", log(Log.TAG)).contains("purchaseRevenue"));
        // The store purchases are set before the dispatcher is built and emptied right after. The
        // tracked lines therefore come from the purchases seen at start-up.
        StorePurchases.set(List.of(new InAppPurchaseEvent(List.of("coins"), "")),
                List.of(new SubscriptionPurchaseEvent(List.of("monthly"), "token")));
        AnalyticsDispatcher dispatcher = dispatcher("{appsFlyer:{appsFlyerDevKey:'key',ROI360:true}}");
        StorePurchases.set(List.of(), List.of());
        ShadowAppsFlyer.events.clear();
        // With ROI360 on, a subscription purchase event is not passed to AppsFlyer at all.
        dispatcher.sendEvent("BoltSubscriptionPurchase", "", null, Map.of());
        assertEquals(List.of(), ShadowAppsFlyer.events);
        // Both the subscription and the in-app purchase are expected to log their revenue and a
        // validation line.
        assertTrue(log(Log.TAG).containsAll(List.of("AppsFlyer subscription purchaseRevenue tracked: [monthly]",
                "AppsFlyer subscription purchase validation ", "AppsFlyer inapp purchaseRevenue tracked: [coins]",
                "AppsFlyer inapp purchase validation failed")));
    }

    @Test
    public void providersTakeANullDimensionMap() throws Exception {
        BoltConfig config = TestSupport.config("{}");
        ShadowAppsFlyer.events.clear();
        // The providers are built straight from the config sections, without the dispatcher, so
        // that null dimensions reach them unchanged. Each one has to accept them without throwing.
        for (AnalyticsProvider provider : List.of(new AnalyticsOmniture(config.omniture, true), new AnalyticsAppsFlyer(config.appsFlyer, true),
                new AnalyticsBraze(config.braze, true), new AnalyticsMixPanel(config.mixPanel, true))) {
            provider.sendEvent("BoltRead", "", null, null);
        }
        // Only AppsFlyer records through the shadow, and BoltRead keeps its own name with no
        // values.
        assertEquals(List.of("BoltRead {}"), ShadowAppsFlyer.events);
    }

    @Test
    public void permutiveTracksContentPages() throws Exception {
        // The controller drives the pause, resume and destroy steps below, and setScreen and
        // didScroll take the activity.
        ActivityController<TabContainerActivity> controller = Robolectric.buildActivity(TabContainerActivity.class).setup();
        TabContainerActivity activity = controller.get();
        AnalyticsDispatcher dispatcher = dispatcher("{permutive:{workspaceId:" + UUID + ",apiKey:" + UUID + "}}");
        // This screen comes before any content is opened, and no page titled Settings may appear
        // in the Permutive log.
        dispatcher.setScreen(activity, "Settings", Map.of("pugpigPageName#1", "Settings"));
        // handleDeepLink shows the URL as content over the launcher.
        App.handleDeepLink(activity, Uri.parse("https://example.com/a"));
        // The indexed dimensions fill the page view: page name as title, section, author as
        // authors, page type as type, URL, and subscriber status under user.
        dispatcher.setScreen(activity, "Article", Map.of("pugpigPageName#1", "Title", "pugpigSection#2", "News",
                "pugpigAuthor#3", "Ann", "pugpigPageType#4", "article", "pugpigSubscriberStatus#5", "active", "pugpigURL#6", "https://example.com/a"));
        // The page closes with 0.3, which is the 600 offset over the 2000 height. The later 200
        // offset does not lower that figure.
        dispatcher.didScroll(activity, new Point(0, 600), new Size(100, 2000));
        dispatcher.didScroll(activity, new Point(0, 200), new Size(100, 2000));
        // Opening a new screen closes the previous page, and the close line reports the percentage
        // viewed.
        dispatcher.setScreen(activity, "Next", Map.of("pugpigPageName", "Next"));
        // Pausing and resuming the activity pauses and resumes the current page.
        controller.pause().resume();
        // Logout sets an empty identity, and the user id that follows sets the identity [42].
        dispatcher.sendEvent("BoltLogout", "", null, Map.of());
        dispatcher.setUserInfo(Map.of(USER_ID, "42"), null);
        // Destroying the activity closes the open page. Next was never scrolled, so its percentage
        // is 0.0.
        controller.pause().stop().destroy();
        List<String> tracked = log("Permutive");
        String pageView = tracked.stream().filter(line -> line.contains("title=Title")).findFirst().get();
        assertTrue(pageView, pageView.contains("url=https://example.com/a") && pageView.contains("type=article")
                && pageView.contains("section=News") && pageView.contains("authors=Ann") && pageView.contains("user={status=active}"));
        assertFalse(String.join("\n", tracked).contains("title=Settings"));
        assertTrue(tracked.containsAll(List.of("page closed: Title percentageViewed=0.3", "page paused: Next", "page resumed: Next",
                "identity []", "identity [42]", "page closed: Next percentageViewed=0.0")));
    }

    @Test
    public void permutiveWithMalformedIdsStaysInert() throws Exception {
        // The debug level lets the provider's start-up failure reach the app log.
        App.getLog().setUserLogLevel(Log.LogLevel.DEBUG);
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        App.handleDeepLink(activity, Uri.parse("https://example.com/a"));
        // A workspace id that is not in UUID form makes start-up fail. After that, the provider
        // writes nothing under the Permutive tag.
        dispatcher("{permutive:{workspaceId:'workspace',apiKey:" + UUID + "}}").setScreen(activity, "Article", Map.of("pugpigPageName", "Title"));
        assertTrue(String.join("\n", log(Log.TAG)).contains("AnalyticsPermutive: failed to initalise"));
        assertTrue(log("Permutive").isEmpty());
    }
}
