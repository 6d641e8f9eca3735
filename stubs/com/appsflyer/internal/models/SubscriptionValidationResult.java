package com.appsflyer.internal.models;

/**
 * Stand-in for the AppsFlyer purchase connector's validation result (see com.appsflyer.api.PurchaseClient).
 */
public class SubscriptionValidationResult {
    private final boolean success;

    public SubscriptionValidationResult(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }
}
