package com.appsflyer.api;

/**
 * Stand-in for the AppsFlyer purchase connector's store names (see PurchaseClient).
 */
public enum Store {
    GOOGLE
}
