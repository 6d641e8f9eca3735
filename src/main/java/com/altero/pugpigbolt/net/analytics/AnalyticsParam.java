package com.altero.pugpigbolt.net.analytics;

/**
 * The optional parameter of an event.
 */
public class AnalyticsParam {
    public final String value;

    public AnalyticsParam(String value) {
        this.value = value;
    }
}
