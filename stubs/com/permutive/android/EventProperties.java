package com.permutive.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Permutive SDK's event properties (see Permutive): nested key-value pairs.
 */
public class EventProperties {
    private final Map<String, Object> values;

    private EventProperties(Map<String, Object> values) {
        this.values = values;
    }

    /** Markers asking the SDK's server to add the reader's ISP, place and hashed IP address. */
    public static String getISP_INFO() {
        return "$ip_isp_info";
    }

    public static String getGEO_INFO() {
        return "$ip_geo_info";
    }

    public static String getIP_ADDRESS_HASH() {
        return "$ip_address_hash";
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder with(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public EventProperties build() {
            return new EventProperties(values);
        }
    }
}
