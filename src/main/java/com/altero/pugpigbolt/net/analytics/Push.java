/*
 * Implemented by an analytics provider that handles push notifications. AnalyticsDispatcher
 * exposes that provider as pushDispatcher, and callers reach these methods through it.
 */
package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.ui.BaseActivity;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A provider that handles push notifications.
 */
public interface Push {
    void onNewToken(String token);

    void onMessageReceived(RemoteMessage message);

    Uri getDeeplinkfromBundle(Bundle message);

    String getCampaignFromBundle(Bundle message);

    String retrieveValueFromPayload(RemoteMessage message, String key);

    String getPushIdentifier();

    String getPushUserIdentifier();

    void requestPermission(BaseActivity baseActivity);
}
