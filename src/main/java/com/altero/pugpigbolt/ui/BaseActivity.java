/*
 * Base activity that records which activity is in the foreground and can ask for the notification
 * permission. onResume stores a weak reference to itself in a shared static field and onPause
 * clears it, so the field is null between a pause and the next resume.
 */
package com.altero.pugpigbolt.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity {
    /** The resumed activity, for App.foregroundActivity(). */
    public static WeakReference<BaseActivity> resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = new WeakReference<>(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = null;
    }

    /** Asks for the permission to post notifications where Android needs it and it isn't granted. */
    public void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request code is 1, and the user's answer comes back through the activity's
            // permission-result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
