/*
 * Turns a resolved embedded-browser config into a policy while reporting what happened, and sends
 * every embedded-browser metric and error through AnalyticsClient.INSTANCE. On a click,
 * resolveRule is the entry point. For disabled, invalid and enabled configs it sends a request
 * metric, then adds a fallback metric or an error where the browser will not be used. Each report
 * carries a source tag from buildSourceTag: the ad's value plus an optional suffix such as
 * reason=... or trigger=.... reportInvalidStoreRule checks a parsed policy for a store rule that
 * cannot be used.
 */
package com.vungle.ads.internal.embeddedbrowser;

import com.vungle.ads.internal.AnalyticsClient;
import com.vungle.ads.internal.InlineInstallMetric;
import com.vungle.ads.internal.SessionDurationMetric;
import com.vungle.ads.internal.protos.Sdk;
import com.vungle.ads.internal.util.AdTracker;

public final class BrowserAnalytics {
    /**
     * The request metric is sent before the fallback or error, so each reported request is
     * followed by its outcome. The result is non-null only for EnabledPolicyState, and ClickFlow
     * treats null as "use the normal click path".
     */
    public static EmbeddedBrowserPolicy resolveRule(ConfigResult state, AdData adModel, AdTracker adTracker) {
        // UnsetConfig comes from a null config list and is returned silently, with no request
        // metric.
        if (state.equals(UnsetConfig.INSTANCE)) {
            return null;
        }
        if (state.equals(DisabledConfig.INSTANCE)) {
            sendMetric(Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_REQUEST, adModel, adTracker, null);
            reportFallback(adModel, adTracker, "disabled_config");
            return null;
        }
        if (state instanceof InvalidResult) {
            sendMetric(Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_REQUEST, adModel, adTracker, null);
            // For InvalidResult("negative") the error carries the tag
            // "source=<value>;reason=negative"; the fallback metric then adds
            // "reason=invalid_index".
            sendError(Sdk.SDKError.Reason.EMBEDDED_BROWSER_INVALID_INDEX, adModel, adTracker, "reason=" + ((InvalidResult) state).getReason());
            reportFallback(adModel, adTracker, "invalid_index");
            return null;
        }
        if (state instanceof EnabledPolicyState) {
            sendMetric(Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_REQUEST, adModel, adTracker, null);
            return ((EnabledPolicyState) state).getPolicy();
        }
        com.google.firebase.sessions.l.n();
        return null;
    }

    /**
     * With a null or empty suffix the tag is "source=X"; with "trigger=Y" it becomes
     * "source=X;trigger=Y", joined by a semicolon.
     */
    public static String buildSourceTag(AdData adModel, String suffix) {
        if (suffix == null || suffix.length() == 0) {
            return "source=" + adModel.getValue();
        }
        return "source=" + adModel.getValue() + ';' + suffix;
    }

    /**
     * The metric type is wrapped in an InlineInstallMetric, whatever the type is.
     */
    public static void sendMetric(Sdk.SDKMetric.SDKMetricType type, AdData adModel, AdTracker adTracker, String suffix) {
        AnalyticsClient.INSTANCE.logMetric(new InlineInstallMetric(type), adTracker, buildSourceTag(adModel, suffix));
    }

    public static void sendMetricPlain(Sdk.SDKMetric.SDKMetricType type, AdData adModel, AdTracker adTracker) {
        sendMetric(type, adModel, adTracker, null);
    }

    public static void sendError(Sdk.SDKError.Reason reason, AdData adModel, AdTracker adTracker, String suffix) {
        AnalyticsClient.INSTANCE.logError(reason, buildSourceTag(adModel, suffix), adTracker);
    }

    public static void sendEvent(SessionDurationMetric metric, AdData adModel, AdTracker adTracker, String suffix) {
        AnalyticsClient.INSTANCE.logMetric(metric, adTracker, buildSourceTag(adModel, suffix));
    }

    public static void reportAppOpened(AdData adModel, AdTracker adTracker, ClickTrigger trigger) {
        sendMetric(Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_APP_OPENED, adModel, adTracker, "trigger=" + trigger.getValue());
    }

    public static void reportDownloadBlocked(AdData adModel, AdTracker adTracker) {
        sendMetric(Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_DOWNLOAD_BLOCKED, adModel, adTracker, null);
    }

    public static void reportFallback(AdData adModel, AdTracker adTracker, String reason) {
        sendMetric(Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_FALLBACK, adModel, adTracker, "reason=".concat(reason));
    }

    /**
     * There are three outcomes. An invalid-pattern reason gives "invalid_pattern". No store view
     * pattern, or a store pattern that has an ii URL, reports nothing. A store view pattern with
     * no ii URL gives "missing_ii_url".
     */
    public static void reportInvalidStoreRule(EmbeddedBrowserPolicy policy, AdData ad, AdTracker adTracker) {
        final String reason;
        if (policy.getStoreViewPatternInvalid() != null) {
            reason = "invalid_pattern";
        } else if (policy.getStoreViewPattern() == null || policy.getIiUrl() != null) {
            return;
        } else {
            reason = "missing_ii_url";
        }
        sendError(Sdk.SDKError.Reason.EMBEDDED_BROWSER_INVALID_STORE_RULE, ad, adTracker, "mode=inline_install;reason=".concat(reason));
    }
}
