package com.altero.pugpigbolt.ui.webview;

import android.webkit.WebSettings;

import com.altero.pugpigbolt.App;

public class WebViewHelper {

    /** The user agent the app's web views send. */
    public static String getDefaultUserAgent() {
        return WebSettings.getDefaultUserAgent(App.getContext());
    }
}
