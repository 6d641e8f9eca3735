package com.permutive.android;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the Permutive SDK's page view (see Permutive): each change is written to the log.
 */
public class PageTracker implements Closeable {
    private final String title;
    private float percentageViewed;

    PageTracker(String title) {
        this.title = title;
    }

    public void pause() {
        Log.i(Permutive.TAG, "page paused: " + title);
    }

    public void resume() {
        Log.i(Permutive.TAG, "page resumed: " + title);
    }

    public void updatePercentageViewed(float percentageViewed) {
        this.percentageViewed = percentageViewed;
    }

    @Override
    public void close() throws IOException {
        Log.i(Permutive.TAG, "page closed: " + title + " percentageViewed=" + percentageViewed);
    }
}
