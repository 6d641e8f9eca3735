package com.appsflyer.api;

import java.util.List;

/** Puts purchases into the billing stand-in's store, for tests alone. */
public class StorePurchases {

    public static void set(List<InAppPurchaseEvent> inApps, List<SubscriptionPurchaseEvent> subscriptions) {
        PurchaseClient.storeInAppPurchases.clear();
        PurchaseClient.storeInAppPurchases.addAll(inApps);
        PurchaseClient.storeSubscriptionPurchases.clear();
        PurchaseClient.storeSubscriptionPurchases.addAll(subscriptions);
    }
}
