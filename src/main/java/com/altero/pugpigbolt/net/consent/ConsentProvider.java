package com.altero.pugpigbolt.net.consent;

import com.altero.pugpigbolt.io.KVStore;

/**
 * The reader's consent to analytics, kept in the key-value store.
 */
public class ConsentProvider {
    public static final String ANALYTICS_CONSENT_KEY = "/consent/analytics";
    private final KVStore store;

    public ConsentProvider(KVStore store) {
        this.store = store;
    }

    /** The stored consent, or null when the reader has given none. */
    public Boolean getAnalyticsConsent() {
        String consent = store.getString(ANALYTICS_CONSENT_KEY, null);
        return consent == null ? null : Boolean.valueOf(consent);
    }

    /** Forgets the reader's answer, so that it is asked again. */
    public void reset() {
        store.putString(ANALYTICS_CONSENT_KEY, null);
    }
}
