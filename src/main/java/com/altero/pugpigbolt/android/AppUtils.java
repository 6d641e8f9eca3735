/*
 * Holds notification and build-mode helpers. showNotification makes sure the channel exists on
 * each call, then posts through the compat manager.
 */
package com.altero.pugpigbolt.android;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.app.BuildConfig;

public class AppUtils {
    private static final String CHANNEL_ID = "general";

    public static boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

    /** Posts a notification under id, replacing any shown with the same id. */
    public static void showNotification(Context context, int id, String title, String text, String bigText, PendingIntent intent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Recreating a channel that already exists only refreshes its name, so it is safe to run
        // this before every notify.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notification_channel_name)).build());
        // The collapsed view shows text and the expanded view shows bigText. Auto-cancel removes
        // the notification once its content intent is tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }
}
