package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

/**
 * A provider that follows how far the content of a screen was scrolled.
 */
public interface AnalyticsScrollDepthTracking {
    void didScroll(Activity instance, Point offset, Size contentSize);
}
