/*
 * Robolectric shadow over an internal class of the AppsFlyer SDK, named by a string because the
 * class is not part of Android. Each logEvent call adds "name {sorted values}" to a static list
 * that tests read and clear. It then calls the real method through a direct reflector, so the SDK
 * still does its own work.
 */
package com.altero.pugpigbolt.modules;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each event handed to the AppsFlyer SDK (6.12.2's implementation class), then hands it on. */
@Implements(className = "com.appsflyer.internal.AFa1eSDK", isInAndroidSdk = false)
public class ShadowAppsFlyer {
    public static final List<String> events = new CopyOnWriteArrayList<>();
    @RealObject
    Object real;

    @Implementation
    public void logEvent(Context context, String name, Map<String, Object> values) {
        // The TreeMap orders the keys, so expected strings can list them in sorted order.
        events.add(name + " " + new TreeMap<>(values));
        reflector(Sdk.class, real).logEvent(context, name, values);
    }

    @ForType(className = "com.appsflyer.internal.AFa1eSDK")
    interface Sdk {
        @Direct
        void logEvent(Context context, String name, Map<String, Object> values);
    }
}
