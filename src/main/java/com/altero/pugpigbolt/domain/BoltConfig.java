/*
 * Parses the config JSON once, in the constructor, into immutable public fields; App builds it
 * from the asset and AnalyticsDispatcher reads the provider sections. version, sourceBaseUrl,
 * appIdentifiers and theme are required, and their getters throw JSONException when a key is
 * missing or has the wrong type. Other flags default to false and strings to empty. Each provider
 * section class shares ProviderConfig's aggregate flag.
 */
package com.altero.pugpigbolt.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration, read from assets/config.json. A provider whose section is missing from
 * "analytics" is null and is not created.
 */
public class BoltConfig {
    public final int version;
    public final String sourceBaseUrl;
    public final boolean analyticsTrackingDefault;
    public final boolean vouchersEnabled;
    /** Whether the app asks for consent; its section is empty. */
    public final boolean consent;
    public final AppIdentifiersConfig appIdentifiers;
    public final BoltTheme theme;
    public final OmnitureConfig omniture;
    public final AppsFlyerConfig appsFlyer;
    public final BrazeConfig braze;
    public final MixPanelConfig mixPanel;
    public final PermutiveConfig permutive;

    public BoltConfig(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        version = o.getInt("version");
        // getString converts a non-string value to text but throws when the key is missing.
        sourceBaseUrl = o.getString("sourceBaseUrl");
        analyticsTrackingDefault = o.optBoolean("analyticsTrackingDefault");
        vouchersEnabled = o.optBoolean("vouchersEnabled");
        // Only the presence of the key counts; the section's contents are not read.
        consent = o.has("consent");
        appIdentifiers = new AppIdentifiersConfig(o.getJSONObject("appIdentifiers"));
        // BoltTheme parses its colours here, so a bad colour string also throws out of this
        // constructor.
        theme = new BoltTheme(o.getJSONObject("theme"));
        JSONObject a = o.optJSONObject("analytics");
        // A missing or non-object analytics value becomes an empty object, which leaves every
        // provider below null.
        a = a == null ? new JSONObject() : a;
        // A present section is parsed even when it is empty, so {} still creates a provider with
        // default values. A present value that isn't an object makes getJSONObject throw.
        omniture = a.has("omniture") ? new OmnitureConfig(a.getJSONObject("omniture")) : null;
        appsFlyer = a.has("appsFlyer") ? new AppsFlyerConfig(a.getJSONObject("appsFlyer")) : null;
        braze = a.has("braze") ? new BrazeConfig(a.getJSONObject("braze")) : null;
        mixPanel = a.has("mixPanel") ? new MixPanelConfig(a.getJSONObject("mixPanel")) : null;
        permutive = a.has("permutive") ? new PermutiveConfig(a.getJSONObject("permutive")) : null;
    }

    public static class AppIdentifiersConfig {
        public final String app_name, account_name, account_code, account_external_id, publication_name,
                publication_code, publication_external_id;

        AppIdentifiersConfig(JSONObject o) {
            // optString gives an empty string for a missing key, so none of these fields is null.
            app_name = o.optString("app_name");
            account_name = o.optString("account_name");
            account_code = o.optString("account_code");
            account_external_id = o.optString("account_external_id");
            publication_name = o.optString("publication_name");
            publication_code = o.optString("publication_code");
            publication_external_id = o.optString("publication_external_id");
        }
    }

    /** What every provider's section has. */
    public static class ProviderConfig {
        /** True when the account aggregates several publications. */
        public final boolean aggregate;

        ProviderConfig(JSONObject o) {
            aggregate = o.optBoolean("aggregate");
        }
    }

    public static class OmnitureConfig extends ProviderConfig {
        public final JSONArray mappedUserInfo;

        OmnitureConfig(JSONObject o) {
            super(o);
            JSONArray mapped = o.optJSONArray("mappedUserInfo");
            // Defaulting to an empty array lets callers iterate without checking for null.
            mappedUserInfo = mapped == null ? new JSONArray() : mapped;
        }
    }

    public static class AppsFlyerConfig extends ProviderConfig {
        public final String appsFlyerDevKey;
        public final boolean ROI360, sandboxPurchases;

        AppsFlyerConfig(JSONObject o) {
            super(o);
            appsFlyerDevKey = o.optString("appsFlyerDevKey");
            // A missing flag is false, and the string "true" also counts as true.
            ROI360 = o.optBoolean("ROI360");
            sandboxPurchases = o.optBoolean("sandboxPurchases");
        }
    }

    public static class BrazeConfig extends ProviderConfig {
        public final String apiKey, endpoint;

        BrazeConfig(JSONObject o) {
            super(o);
            apiKey = o.optString("apiKey");
            endpoint = o.optString("endpoint");
        }
    }

    public static class MixPanelConfig extends ProviderConfig {
        public final String token, server;

        MixPanelConfig(JSONObject o) {
            super(o);
            token = o.optString("token");
            server = o.optString("server");
        }
    }

    public static class PermutiveConfig extends ProviderConfig {
        public final String workspaceId, apiKey;
        public final boolean developerMode;

        PermutiveConfig(JSONObject o) {
            super(o);
            workspaceId = o.optString("workspaceId");
            apiKey = o.optString("apiKey");
            developerMode = o.optBoolean("developerMode");
        }
    }
}
