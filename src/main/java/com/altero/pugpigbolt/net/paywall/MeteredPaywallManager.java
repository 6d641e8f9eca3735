package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.io.KVStore;

/**
 * The metered paywall: the pages a reader unlocked are kept in the key-value store.
 */
public class MeteredPaywallManager {
    private static final String UNLOCKED_PAGES_KEY = "/paywall/unlockedPages";
    private final KVStore store;

    public MeteredPaywallManager(KVStore store) {
        this.store = store;
    }

    /** Resets the meter. */
    public void clearUnlockedPages() {
        store.putString(UNLOCKED_PAGES_KEY, null);
    }
}
