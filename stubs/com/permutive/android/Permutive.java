/*
 * Mimics the Permutive SDK by logging identity and page views under the tag Permutive instead of
 * sending them; the API key, context and developer mode are not used.
 */
package com.permutive.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Permutive SDK, which no registry here serves: it keeps the identity and the page
 * views and writes each to the Android log under the tag "Permutive"; it sends nothing.
 */
public class Permutive {
    static final String TAG = "Permutive";
    private final UUID workspaceId;
    private boolean developerMode;
    private List<String> identity = new ArrayList<>();

    private Permutive(UUID workspaceId) {
        this.workspaceId = workspaceId;
    }

    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public void setIdentity(String identity) {
        setIdentity(Collections.singletonList(identity));
    }

    public void setIdentity(List<String> identities) {
        identity = new ArrayList<>(identities);
        Log.i(TAG, "identity " + identity);
    }

    public PageTracker trackPage(EventProperties properties, String title, Uri url, Uri referrer) {
        Log.i(TAG, "page view in " + workspaceId + " of " + identity + ": title=" + title + " url=" + url + " properties=" + properties);
        return new PageTracker(title);
    }

    public static class Builder {
        private UUID workspaceId;

        public Builder context(Context context) {
            return this;
        }

        public Builder workspaceId(UUID workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public Builder apiKey(UUID apiKey) {
            return this;
        }

        public Permutive build() {
            return new Permutive(workspaceId);
        }
    }
}
