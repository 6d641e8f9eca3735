/*
 * Mimics the AppsFlyer purchase connector, but with no billing connection and no server
 * validation. Builder settings are kept, and startObservingTransactions hands the purchases placed
 * in the static lists to the data sources. It marks each purchase valid only if its token is
 * non-empty.
 */
package com.appsflyer.api;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.appsflyer.internal.models.SubscriptionValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer purchase connector, which no registry here serves. It is a billing
 * stand-in: the store it observes holds no purchases, so the reader is unpaid. A purchase that the
 * store holds is handed to the event data source, then validated (it is valid with a purchase token)
 * and the results handed to the listener.
 */
public class PurchaseClient {
    /** The store's purchases; none here. */
    static final List<InAppPurchaseEvent> storeInAppPurchases = new ArrayList<>();
    static final List<SubscriptionPurchaseEvent> storeSubscriptionPurchases = new ArrayList<>();

    private final Builder builder;

    private PurchaseClient(Builder builder) {
        this.builder = builder;
    }

    public void startObservingTransactions() {
        if (builder.autoLogInApps && !storeInAppPurchases.isEmpty()) {
            builder.inAppDataSource.onNewPurchases(storeInAppPurchases);
            Map<String, InAppPurchaseValidationResult> results = new HashMap<>();
            for (InAppPurchaseEvent purchase : storeInAppPurchases) {
                results.put(purchase.purchaseToken, new InAppPurchaseValidationResult(!TextUtils.isEmpty(purchase.purchaseToken)));
            }
            builder.inAppListener.onResponse(results);
        }
        if (builder.logSubscriptions && !storeSubscriptionPurchases.isEmpty()) {
            builder.subscriptionDataSource.onNewPurchases(storeSubscriptionPurchases);
            Map<String, SubscriptionValidationResult> results = new HashMap<>();
            for (SubscriptionPurchaseEvent purchase : storeSubscriptionPurchases) {
                results.put(purchase.purchaseToken, new SubscriptionValidationResult(!TextUtils.isEmpty(purchase.purchaseToken)));
            }
            builder.subscriptionListener.onResponse(results);
        }
    }

    public interface SubscriptionPurchaseEventDataSource {
        Map<String, Object> onNewPurchases(List<? extends SubscriptionPurchaseEvent> purchaseEvents);
    }

    public interface InAppPurchaseEventDataSource {
        Map<String, Object> onNewPurchases(List<? extends InAppPurchaseEvent> purchaseEvents);
    }

    public interface SubscriptionPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends SubscriptionValidationResult> result);

        void onFailure(String errorMessage, Throwable throwable);
    }

    public interface InAppPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends InAppPurchaseValidationResult> result);

        void onFailure(String errorMessage, Throwable throwable);
    }

    public static class Builder {
        private boolean logSubscriptions, autoLogInApps;
        private SubscriptionPurchaseEventDataSource subscriptionDataSource;
        private InAppPurchaseEventDataSource inAppDataSource;
        private SubscriptionPurchaseValidationResultListener subscriptionListener;
        private InAppPurchaseValidationResultListener inAppListener;

        /**
         * Context and store are ignored here.
         */
        public Builder(Context context, Store store) {
        }

        public Builder logSubscriptions(boolean logSubscriptions) {
            this.logSubscriptions = logSubscriptions;
            return this;
        }

        public Builder autoLogInApps(boolean autoLogInApps) {
            this.autoLogInApps = autoLogInApps;
            return this;
        }

        /**
         * The sandbox flag is ignored here; in the AppsFlyer connector it selects the sandbox
         * environment for validation.
         */
        public Builder setSandbox(boolean sandbox) {
            return this;
        }

        public Builder setSubscriptionPurchaseEventDataSource(SubscriptionPurchaseEventDataSource dataSource) {
            subscriptionDataSource = dataSource;
            return this;
        }

        public Builder setInAppPurchaseEventDataSource(InAppPurchaseEventDataSource dataSource) {
            inAppDataSource = dataSource;
            return this;
        }

        public Builder setSubscriptionValidationResultListener(SubscriptionPurchaseValidationResultListener listener) {
            subscriptionListener = listener;
            return this;
        }

        public Builder setInAppValidationResultListener(InAppPurchaseValidationResultListener listener) {
            inAppListener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
