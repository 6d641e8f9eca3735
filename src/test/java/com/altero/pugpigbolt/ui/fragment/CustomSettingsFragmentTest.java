/*
 * Drives the developer settings screen through Robolectric. Each test builds a fresh
 * TabContainerActivity with open(), then reads or sets state held on App: the key-value store,
 * analytics, consent provider, log and source URL. It clicks a control and checks the stored
 * value, clipboard, notification manager, WebView or log. State a test needs at start is set on
 * App before open(), because the screen reads it when built, and several tests reopen the screen
 * to see persisted values. GraphicsMode NATIVE makes drawables render real pixels, which the
 * toolbar icon check needs.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.TestSupport.await;
import static com.altero.pugpigbolt.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.auth.Auth;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Each control of the developer settings screen, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomSettingsFragmentTest {

    /**
     * Runs the activity through create, start, resume and visible, then idles the main looper so
     * that work posted during startup has run before a test looks up views.
     */
    private TabContainerActivity open() {
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void toolbarShowsTheTitleInTheThemeAndNavigatesBack() {
        TabContainerActivity activity = open();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        // Child 1 of the toolbar is taken as the title view and child 0 as the navigation button;
        // the font check and the back click both depend on that order.
        TextView title = (TextView) toolbar.getChildAt(1);
        assertEquals(App.getTheme().getSettings_toolbar_titleFont(), title.getTypeface());
        assertEquals(App.getTheme().getSettings_toolbar_backgroundColour(), activity.getWindow().getStatusBarColor());
        Drawable icon = toolbar.getNavigationIcon();
        // The icon is drawn into a 48 by 48 bitmap and only the centre pixel (24, 24) is compared,
        // so the check needs the icon to be opaque and tinted at its middle.
        Bitmap pixels = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(pixels));
        assertEquals(App.getTheme().getSettings_toolbar_tintColour(), pixels.getPixel(24, 24));
        toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adminCodeGatesConfigurationMode() {
        // The mode is switched on before opening to show that the screen still shows the switch
        // off and unclickable while no admin code has been entered.
        App.setConfigurationModeActive(true);
        TabContainerActivity activity = open();
        SwitchMaterial mode = activity.findViewById(R.id.configuration_mode);
        assertFalse(mode.isChecked() || mode.isClickable());
        ((EditText) activity.findViewById(R.id.admin_code_input)).setText("1234");
        // Clicking after a code is entered both stores the code and turns the mode on.
        mode.performClick();
        assertEquals("1234", App.getAdminModeCode());
        assertTrue(App.isConfigurationModeActive());

        // A second activity reads the stored code back, so the field comes up filled and the
        // switch checked and clickable.
        activity = open();
        mode = activity.findViewById(R.id.configuration_mode);
        assertEquals("1234", ((EditText) activity.findViewById(R.id.admin_code_input)).getText().toString());
        assertTrue(mode.isChecked() && mode.isClickable());
        ((EditText) activity.findViewById(R.id.admin_code_input)).setText("");
        // Emptying the field with no click is enough to uncheck and lock the switch and turn the
        // mode off.
        assertFalse(mode.isChecked() || mode.isClickable() || App.isConfigurationModeActive());
    }

    @Test
    public void pushIdentifierIsCopiedWhenThereIsOne() {
        // With no push token yet, the button shows placeholder text and is disabled.
        Button button = open().findViewById(R.id.push_identifier_button);
        assertEquals("No identifier", button.getText().toString());
        assertFalse(button.isEnabled());

        // A token given to the dispatcher is picked up by the next screen opened, whose button
        // copies it to the clipboard under the label checked below.
        App.getAnalytics().pushDispatcher.onNewToken("token-1");
        open().findViewById(R.id.push_identifier_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Push identifier", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With no dispatcher at all, the button text differs from the no-token case, so the two
        // states can be told apart.
        App.getAnalytics().pushDispatcher = null;
        assertEquals("No provider", ((Button) open().findViewById(R.id.push_identifier_button)).getText().toString());
    }

    @Test
    public void logLevelPickerSetsTheUserLogLevel() {
        // The level field is the AutoCompleteTextView inside the TextInputLayout; it shows INFO by
        // default and lists one entry per Log.LogLevel, with DEBUG first.
        AutoCompleteTextView levels = (AutoCompleteTextView) ((com.google.android.material.textfield.TextInputLayout) open().findViewById(R.id.log_level)).getEditText();
        assertEquals("INFO", levels.getText().toString());
        assertEquals(Log.LogLevel.values().length, levels.getAdapter().getCount());
        assertEquals("DEBUG", levels.getAdapter().getItem(0));
        // Calling the item listener with position 0 acts as picking DEBUG. The debug line logged
        // next must then appear, and a new Log over the same store must read DEBUG back, showing
        // the level was saved and not only held in memory.
        levels.getOnItemClickListener().onItemClick(null, null, 0, 0);
        App.getLog().d("now at %s", "debug");
        assertTrue(log(Log.TAG).contains("now at debug"));
        assertEquals(Log.LogLevel.DEBUG, new Log(App.INSTANCE.kvStore).getUserLogLevel());
    }

    @Test
    public void clearButtonsEmptyTheirStores() throws Exception {
        // The following list and voucher codes are seeded, plus an unrelated settings key that
        // must survive the clear.
        App.INSTANCE.kvStore.putString("/my/following", "a,b");
        App.INSTANCE.kvStore.putString("/settings/other", "kept");
        App.INSTANCE.kvStore.putString(Auth.VOUCHERS_KEY, "CODE1");
        // A file written at the cache path of one URL checks that clearing the cache removes
        // entries on disk.
        File cached = App.getDownloader().getCache().fileFor("https://example.com/a");
        Files.writeString(cached.toPath(), "page");
        TabContainerActivity activity = open();
        activity.findViewById(R.id.clear_following).performClick();
        activity.findViewById(R.id.clear_voucher_codes).performClick();
        activity.findViewById(R.id.clear_cache).performClick();
        assertNull(App.INSTANCE.kvStore.getString("/my/following", null));
        assertEquals("kept", App.INSTANCE.kvStore.getString("/settings/other", null));
        assertNull(App.INSTANCE.kvStore.getString(Auth.VOUCHERS_KEY, null));
        // The file check is polled with await, allowing the removal to complete after the click
        // returns.
        assertTrue(await(() -> !cached.exists()));
        // The metered paywall reset gesture is for debug builds only.
        assertNull(shadowOf((View) activity.findViewById(R.id.clear_cache)).getOnTouchListener());
    }

    @Test
    public void forceBackgroundDownloadFetchesTheTimeline() throws Exception {
        // The test server answers with a timeline of version v7, and the source base URL is
        // pointed at it so the download reaches it.
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.response = "{\"version\":\"v7\"}";
            App.INSTANCE.sourceBaseUrl = server.url();
            open().findViewById(R.id.force_background_download).performClick();
            // The version is polled because the download completes after the click returns; the
            // server must then have seen exactly one request, for the timeline file.
            assertTrue(await(() -> "v7".equals(App.getBoltTimelineOrStorefrontVersion())));
            assertEquals(List.of("/bolt/timeline.json "), server.requests);
        }
    }

    @Test
    public void testNotificationNeedsPermissionAndShowsVersionInformation() {
        // Without the POST_NOTIFICATIONS grant the test button is hidden; it is used on a screen
        // opened after the grant.
        assertEquals(View.GONE, open().findViewById(R.id.test_notification).getVisibility());
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open().findViewById(R.id.test_notification).performClick();
        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its id, 1111. Its text starts with the package, app
        // version and build, then the Bolt line, where no timeline version has been set in this
        // test, and ends with the WebView default user agent.
        Notification notification = shadowOf(manager).getNotification(1111);
        assertEquals("Version Information", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("com\u2024independent\u2024mindsus\nVersion: 3.0.8 (1664288342) (release)\n\nBolt: 4.6.3 (515745ae) (Bolt Timeline: 'null')"));
        assertTrue(text.endsWith(android.webkit.WebSettings.getDefaultUserAgent(App.getContext())));
    }

    @Test
    public void forceCrashThrows() {
        View button = open().findViewById(R.id.force_crash);
        // The exception raised by the click handler reaches the caller of performClick, so
        // assertThrows can read its message.
        assertEquals("Test Crash", assertThrows(RuntimeException.class, button::performClick).getMessage());
    }

    @Test
    public void showcasesOpenInTheContentView() {
        TabContainerActivity activity = open();
        // Each showcase button switches the activity to its content view and loads a page into the
        // same WebView, so the second click replaces the first URL.
        activity.findViewById(R.id.ad_showcase_button).performClick();
        assertTrue(activity.isViewingContent());
        WebView content = activity.findViewById(R.id.content);
        assertEquals("https://bolt.example.com/bolt/showcase/content.html", shadowOf(content).getLastLoadedUrl());
        activity.findViewById(R.id.consent_showcase_button).performClick();
        assertEquals("https://bolt.example.com/bolt/showcase/consent.html", shadowOf(content).getLastLoadedUrl());
    }

    @Test
    public void adDebuggingAndConsentReset() {
        // Consent is stored as refused and analytics disabled first, so the reset has state to
        // undo.
        App.INSTANCE.kvStore.putString(ConsentProvider.ANALYTICS_CONSENT_KEY, "false");
        App.getAnalytics().setEnabled(false);
        TabContainerActivity activity = open();
        activity.findViewById(R.id.ad_debug_mode_button).performClick();
        assertTrue(log(Log.TAG).contains("AdProvider: ad debugging opened"));
        // Reset clears the stored analytics consent to null and lifts Mixpanel's opt-out.
        activity.findViewById(R.id.consent_reset_button).performClick();
        assertNull(App.INSTANCE.consentProvider.getAnalyticsConsent());
        assertFalse(MixpanelAPI.getInstance(App.getContext(), "placeholder-token", true, null, null, false).hasOptedOutTracking());

        // Without a consent provider, the reset button is hidden.
        App.INSTANCE.consentProvider = null;
        assertEquals(View.GONE, open().findViewById(R.id.consent_reset_button).getVisibility());
    }
}
