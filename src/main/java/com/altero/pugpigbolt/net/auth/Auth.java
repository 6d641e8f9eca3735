package com.altero.pugpigbolt.net.auth;

import com.altero.pugpigbolt.io.KVStore;

/**
 * The reader's entitlements. Voucher codes the reader entered are kept in the key-value store.
 */
public class Auth {
    public static final String VOUCHERS_KEY = "/auth/vouchers";
    private final boolean vouchersEnabled;
    private final KVStore store;

    public Auth(boolean vouchersEnabled, KVStore store) {
        this.vouchersEnabled = vouchersEnabled;
        this.store = store;
    }

    public boolean isVouchersEnabled() {
        return vouchersEnabled;
    }

    public void clearVouchers() {
        store.putString(VOUCHERS_KEY, null);
    }
}
