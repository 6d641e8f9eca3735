/*
 * Forwards each new messaging token and each received message from Firebase to the analytics push
 * dispatcher. Both callbacks fetch the dispatcher again on every call, and they drop the token or
 * message when no push provider is set.
 */
package com.altero.pugpigbolt.net.firebase;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Push;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands new tokens and messages on to the push provider.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.onMessageReceived(message);
        }
    }
}
