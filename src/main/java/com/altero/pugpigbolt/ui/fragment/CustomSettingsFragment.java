/*
 * Builds a developer settings screen whose controls all act on app-wide singletons reached through
 * App. The binding is created in onCreateView, cleared in onDestroyView, and read by listeners
 * through the field. The admin code field and the configuration mode switch are linked: an empty
 * code forces the switch off and makes it unclickable. Other buttons copy the push identifier, set
 * the log level, clear followed items, the cache, vouchers and consent, force a background
 * download, show a version notification, force a crash and open showcase pages. Debug builds add a
 * long-hold gesture that resets the metered paywall.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentCustomSettingsBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomSettingsFragment extends Fragment {

    /**
     * Non-null only between onCreateView and onDestroyView; the listeners set up in onCreateView
     * reach their views through this field.
     */
    private FragmentCustomSettingsBinding binding = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_custom_settings, container, false);
        binding.setTheme(App.getTheme());

        // Customise the status bar
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

        // Configure Toolbar
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));
        MaterialToolbarExtKt.setTitle(binding.toolbar, StringUtils.getLocalisableString(R.string.custom_settings_title), App.getTheme().getSettings_toolbar_titleFont());
        Drawable navIcon = BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour());
        binding.toolbar.setNavigationIcon(navIcon);

        // Setup admin mode
        String adminModeCode = App.getAdminModeCode();
        // Configuration mode can be toggled only while an admin code is stored.
        boolean disableConfig = TextUtils.isEmpty(adminModeCode);
        binding.adminCodeInput.setText(adminModeCode);
        binding.adminCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke saves the code straight away. Clearing the field turns
                // configuration mode off both in the UI and in App, so it cannot stay active
                // without a code.
                App.setAdminModeCode(s.toString());
                boolean disable = TextUtils.isEmpty(s);
                binding.configurationMode.setClickable(!disable);
                if (disable) {
                    // setChecked only calls the listener when the state changes, so the explicit
                    // store below keeps the flag false even if the switch was already unchecked.
                    binding.configurationMode.setChecked(false);
                    App.setConfigurationModeActive(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        binding.configurationMode.setClickable(!disableConfig);
        // Shown as on only when a code exists and the stored flag is set. It is checked before the
        // listener is attached, so this initial value is not written back.
        binding.configurationMode.setChecked(!disableConfig && App.isConfigurationModeActive());
        binding.configurationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setConfigurationModeActive(isChecked);
            }
        });

        // Scary push id checking and displaying
        AnalyticsDispatcher dispatcher = App.getAnalytics();
        Push pushProvider = dispatcher != null ? dispatcher.pushDispatcher : null;
        String pushId = pushProvider != null ? pushProvider.getPushIdentifier() : null;
        boolean hasPushId = !TextUtils.isEmpty(pushId);
        boolean isPushSetup = pushProvider != null;
        // For example, a provider with an empty identifier shows "No identifier" on a disabled
        // button, and a missing dispatcher shows "No provider".
        String pushTitle = hasPushId ? "Copy" : isPushSetup ? "No identifier" : "No provider";

        binding.pushIdentifierButton.setEnabled(hasPushId);
        binding.pushIdentifierButton.setText(pushTitle);
        binding.pushIdentifierButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // pushId was captured when the view was built, so an identifier that arrives later is
            // not copied until the screen is rebuilt.
            ClipData clip = ClipData.newPlainText("Push identifier", pushId);
            try {
                clipboard.setPrimaryClip(clip);
            } catch (SecurityException e) {
                Toast.makeText(requireContext(), "Unable to access clipboard.", Toast.LENGTH_SHORT).show();
            }
        });

        // Log Level selection
        if (binding.logLevel.getEditText() instanceof MaterialAutoCompleteTextView) {
            MaterialAutoCompleteTextView logLevelView = ((MaterialAutoCompleteTextView) binding.logLevel.getEditText());
            List<Log.LogLevel> levels = Arrays.asList(Log.LogLevel.values());
            Log.LogLevel currentLevel = App.getLog().getUserLogLevel();
            int selectedIndex = levels.indexOf(currentLevel);
            // Titles follow enum order, the same as levels, so a clicked position maps straight to
            // its level; position 0 is the first LogLevel constant.
            String[] itemTitles = Arrays.stream(Log.LogLevel.values()).map(Log.LogLevel::name).toArray(String[]::new);

            logLevelView.setSimpleItems(itemTitles);
            logLevelView.setText(itemTitles[selectedIndex], false);
            logLevelView.setOnItemClickListener((parent, view, position, id) -> {
                Log.LogLevel level = levels.get(position);
                App.getLog().setUserLogLevel(level);
            });
        }

        binding.clearFollowing.setText("Clear Following");
        binding.clearFollowing.setOnClickListener(v -> {
            // Deletes every stored key-value entry whose key starts with "/my/".
            App.INSTANCE.kvStore.removeWhere((key) -> key.startsWith("/my/"));
        });

        binding.clearCache.setText(StringUtils.getLocalisableString(R.string.custom_settings_clear_cache));
        binding.clearCache.setOnClickListener(v -> {
            // Pruning runs on a new thread so the click returns at once. It asks the cache to
            // shrink to 0 by removing its oldest items, with an empty set as the second argument.
            Thread t = new Thread("Settings Empty Cache") {
                @Override
                public void run() {
                    App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0L, Collections.emptySet());
                }
            };
            t.start();
        });

        binding.forceBackgroundDownload.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_background_download));
        binding.forceBackgroundDownload.setOnClickListener(v -> {
            BoltWorker.forceBackgroundUpdate();
        });

        // Hidden gestures for debugging
        if (AppUtils.isDebugMode()) {
            // Holding Clear Cache for 5 seconds resets the metered paywall; lifting earlier
            // or a cancelled touch cancels the reset. Returning false lets the normal click still
            // run, so the cache is cleared as well.
            binding.clearCache.setOnTouchListener(new View.OnTouchListener() {
                // The handler is bound to the main looper, so the reset and its Toast run on the
                // UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable run = () -> {
                    if (App.getPaywallManager() instanceof MeteredPaywallManager) {
                        ((MeteredPaywallManager)App.getPaywallManager()).clearUnlockedPages();
                        Toast.makeText(requireContext(), "The metered paywall has reset.", Toast.LENGTH_SHORT).show();
                        App.getLog().d("CustomSettingsFragment - %s.", "The metered paywall has reset.");
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            // Each press schedules the reset 5 seconds later; lifting or
                            // cancelling before then removes it.
                            handler.postDelayed(run, 5000);

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:

                            handler.removeCallbacks(run);

                    }

                    return false;
                }
            });
        }

        // The voucher button is visible only when vouchers are enabled.
        binding.clearVoucherCodes.setVisibility(App.getAuth().isVouchersEnabled() ? View.VISIBLE : View.GONE);
        binding.clearVoucherCodes.setText("Clear Voucher Codes");
        binding.clearVoucherCodes.setOnClickListener(v -> {
            App.getAuth().clearVouchers();
        });

        // Without the POST_NOTIFICATIONS permission, the test notification button is hidden.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            binding.testNotification.setVisibility(View.GONE);
        binding.testNotification.setText("Show Test Notification");
        binding.testNotification.setOnClickListener(v -> {
            String buildNumberString = getString(R.string.bitrise_build_number);
            // The build line is added only when the resource is non-empty; for example, "42"
            // becomes "Build 42" followed by a blank line.
            if (!buildNumberString.isEmpty()) {
                buildNumberString = "Build " + buildNumberString + "\n\n";
            }

            String notificationString =
                    String.format(Locale.getDefault(), "%s\n" +
                            "Version: %s (%s) (%s)\n\n" +
                            "%sBolt: %s (%s) (Bolt Timeline: '%s')\n\n" +
                            "%s", App.getAppId().replace(".", "\u2024"),
                            getString(R.string.app_version_name), getResources().getInteger(R.integer.app_version_code), getString(R.string.app_build_type),
                            buildNumberString,
                            "4.6.3", "515745ae", App.getBoltTimelineOrStorefrontVersion(),
                            WebViewHelper.getDefaultUserAgent());

            // Title and body share the same formatted text, which is shown under notification ID
            // 1111.
            AppUtils.showNotification(requireContext(),1111, "Version Information", notificationString, notificationString, null);
        });

        binding.forceCrash.setText(StringUtils.getLocalisableString(R.string.custom_settings_force_crash));
        binding.forceCrash.setOnClickListener(v -> {
            // Thrown from the click handler and not caught, so the app crashes.
            throw new RuntimeException("Test Crash");
        });

        binding.adShowcaseButton.setVisibility(View.VISIBLE);
        binding.adShowcaseButton.setText("Ad Showcase");
        // Both showcase links are built from sourceBaseUrl and opened through the app's deep link
        // handling in the foreground activity.
        binding.adShowcaseButton.setOnClickListener(v -> App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/showcase/content.html")));

        // The ad debugging button appears only when an ad provider exists and reports that it can
        // debug.
        if (App.getAdProvider() != null && App.getAdProvider().canDebug()) {
            binding.adDebugModeButton.setVisibility(View.VISIBLE);
            binding.adDebugModeButton.setText("Enable Ad Debugging");
            binding.adDebugModeButton.setOnClickListener(v -> {
                // getContext can be null if the fragment is detached by the time of the click; the
                // call is then skipped.
                if (getContext() != null)
                    App.getAdProvider().debug(getContext());
            });
        }

        binding.consentShowcaseButton.setVisibility(View.VISIBLE);
        binding.consentShowcaseButton.setText("Consent Showcase");
        binding.consentShowcaseButton.setOnClickListener(v -> App.handleDeepLink(App.foregroundActivity(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt/showcase/consent.html")));

        if (App.INSTANCE.consentProvider != null) {
            binding.consentResetButton.setVisibility(View.VISIBLE);
            binding.consentResetButton.setText("Reset consent status");
            // After consent is reset, analytics falls back to the configured default tracking
            // flag.
            binding.consentResetButton.setOnClickListener((view) -> {
                App.INSTANCE.consentProvider.reset();
                App.getAnalytics().setEnabled(App.getConfig().analyticsTrackingDefault);
            });
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed view hierarchy be released while the fragment
        // itself lives on.
        binding = null;
    }
}
