package com.google.common.util.concurrent;

import androidx.core.util.Pair;

import net.lormelix.util.analytics.FAParent;

/**
 * Analytics events of the app (not a Guava class): each call goes to {@link FAParent}.
 */
public final class AnalyticsEvents {
    private AnalyticsEvents() {
    }

    /**
     * Event with parameters, e.g. logEventParams("open_app", Pair.create("app", packageName)).
     */
    @SafeVarargs
    public static void logEventParams(String event, Pair<String, ?>... params) {
        FAParent.logEventParams(event, params);
    }

    /**
     * Event of a category, e.g. logEvent("settings", "settings_pro"): the category is the event name,
     * the action its item id.
     */
    public static void logEvent(String category, String event) {
        FAParent.logEvent(category, event);
    }

    /**
     * Click on an ad.
     */
    public static void logAdClick(String provider, String network, String format, String adUnit, String creative) {
        FAParent.logEventParams("ad_click",
                Pair.create("ad_platform", provider),
                Pair.create("ad_source", network),
                Pair.create("ad_format", format),
                Pair.create("ad_unit_name", adUnit),
                Pair.create("creative_id", creative));
    }
}
