package com.appsflyer.api;

import java.util.List;

/**
 * Stand-in for the AppsFlyer purchase connector's subscription purchase (see PurchaseClient).
 */
public class SubscriptionPurchaseEvent {
    private final List<String> productIds;
    final String purchaseToken;

    public SubscriptionPurchaseEvent(List<String> productIds, String purchaseToken) {
        this.productIds = productIds;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
