package com.google.firebase.concurrent;

import androidx.core.util.Pair;

import net.lormelix.util.analytics.FAParent;

/**
 * Analytics calls of the app (not a Firebase class); events go the same way as
 * {@link com.google.common.util.concurrent.AnalyticsEvents}.
 */
public final class Analytics {
    private Analytics() {
    }

    /**
     * Starts analytics and turns its collection on.
     */
    public static void init() {
        FAParent.init();
    }

    /**
     * User property, e.g. setUserProperty("is_premium", "false").
     */
    public static void setUserProperty(String name, String value) {
        FAParent.setUserProperty(name, value);
    }

    /**
     * Event with parameters.
     */
    public static void logEventParams(String event, Pair<String, ?>[] params) {
        FAParent.logEventParams(event, params);
    }

    /**
     * Event of a category, see {@link com.google.common.util.concurrent.AnalyticsEvents#logEvent(String, String)}.
     */
    public static void logEvent(String category, String event) {
        com.google.common.util.concurrent.AnalyticsEvents.logEvent(category, event);
    }

    /**
     * Click on an ad, see {@link com.google.common.util.concurrent.AnalyticsEvents#logAdClick}.
     */
    public static void logAdClick(String provider, String network, String format, String adUnit, String creative) {
        com.google.common.util.concurrent.AnalyticsEvents.logAdClick(provider, network, format, adUnit, creative);
    }
}
