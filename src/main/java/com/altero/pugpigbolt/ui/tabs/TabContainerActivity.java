/*
 * Launcher activity that shows opened content in a web view over its layout and, when created,
 * lets the push provider ask for the notification permission. showContent makes the web view
 * visible and loads the URI into it, and isViewingContent is true while that view is visible. Both
 * methods use the view found in onCreate, so they can only be called after it.
 */
package com.altero.pugpigbolt.ui.tabs;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * The launcher: hosts the navigation graph, and shows content opened by App.handleDeepLink above it.
 */
public class TabContainerActivity extends BaseActivity {
    private WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_container);
        content = findViewById(R.id.content);
        // Setting a plain client keeps link loads inside this web view instead of handing them to
        // another app.
        content.setWebViewClient(new WebViewClient());
        content.getSettings().setJavaScriptEnabled(true);
        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.requestPermission(this);
        }
    }

    public void showContent(Uri uri) {
        content.setVisibility(View.VISIBLE);
        content.loadUrl(uri.toString());
    }

    public boolean isViewingContent() {
        return content.getVisibility() == View.VISIBLE;
    }
}
