/*
 * Starts Firebase for the app: it initialises the SDK, logs the installation ID asynchronously,
 * subscribes the device to two messaging topics and tags Crashlytics reports with a custom key.
 * Any exception during setup skips the remaining steps and is logged as a warning instead of
 * reaching the caller.
 */
package com.altero.pugpigbolt.net.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;

public class AppFirebase {

    public static boolean isFirebaseAvailable() {
        // True when at least one Firebase app exists for the app context, for example after
        // initialise succeeded.
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }

    public static void initialise() {
        try {
            FirebaseApp.initializeApp(App.getContext());

            // Log out the Firebase Installation Id
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // The listener runs later, off this call; a failed ID fetch is only logged.
                    if (!task.isSuccessful()) {
                        App.getLog().i("Firebase ID fetch failed " + task.getException());
                        return;
                    }

                    String id = task.getResult();
                    App.getLog().i("Firebase installation ID " + id);
                }
            });

            FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
            FirebaseMessaging.getInstance().subscribeToTopic("Android");

            // The Crashlytics key is set only if a Firebase app exists after initialisation.
            if (isFirebaseAvailable()) {
                FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "4.6.3");
            }
        } catch (Exception e) {
            App.getLog().w("FCM init error: %s", e.getLocalizedMessage());
        }
    }

}
