/*
 * Checks that starting the app under Robolectric brings Firebase up. Firebase is reported
 * available, an installation ID is logged, and subscriptions to the contentpushes and Android
 * topics are queued in the SDK's shared preferences. A file named keys that contains BoltVersion
 * is written somewhere under the files directory. Each of these checks polls with await, because
 * the steps finish on background threads.
 */
package com.altero.pugpigbolt.net.firebase;

import static com.altero.pugpigbolt.TestSupport.await;
import static com.altero.pugpigbolt.TestSupport.log;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Firebase start-up with the app; alone in its class, as Firebase keeps its topic store across a class's tests. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStartTest {

    @Test
    public void firebaseStartsWithTheApp() throws Exception {
        assertTrue(AppFirebase.isFirebaseAvailable());
        assertTrue(await(() -> String.join("\n", log(Log.TAG)).contains("Firebase installation ID ")));
        assertTrue(await(() -> App.getContext().getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").equals("S!contentpushes,S!Android,")));
        assertTrue(await(() -> {
            // The walk stream is closed after each poll. An I/O error counts as "not yet", so
            // await keeps polling.
            try (var files = Files.walk(App.getContext().getFilesDir().toPath())) {
                return files.anyMatch(file -> file.endsWith("keys") && read(file).contains("BoltVersion"));
            } catch (IOException e) {
                return false;
            }
        }));
        assertFalse(String.join("\n", log(Log.TAG)).contains("FCM init error"));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // An unreadable file reads as empty text, so it never matches and the walk moves on to
            // the next file.
            return "";
        }
    }
}
