package com.appsflyer.api;

import java.util.List;

/**
 * Stand-in for the AppsFlyer purchase connector's in-app purchase (see PurchaseClient).
 */
public class InAppPurchaseEvent {
    private final List<String> productIds;
    final String purchaseToken;

    public InAppPurchaseEvent(List<String> productIds, String purchaseToken) {
        this.productIds = productIds;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
