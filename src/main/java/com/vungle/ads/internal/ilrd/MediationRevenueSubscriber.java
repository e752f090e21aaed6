/*
 * Keeps revenue subscriptions to the "max" and "levelplay" mediation SDKs in step with config.
 * initialize calls updateSubscription for each name, passing that name's AtomicBoolean flag and
 * callbacks that check for the SDK, subscribe and unsubscribe. While config disallows a name, a
 * set flag is cleared and the unsubscribe callback runs once. While config allows it, a name that
 * is neither subscribed nor listed in absentSdks is checked and then subscribed. A name goes into
 * absentSdks when its check fails or its subscribe throws, and nothing here removes it, so it is
 * not tried again.
 */
package com.vungle.ads.internal.ilrd;

import android.content.Context;

import com.vungle.ads.internal.AnalyticsClient;
import com.vungle.ads.internal.ConfigManager;
import com.vungle.ads.internal.protos.Sdk;
import com.vungle.ads.internal.util.v;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.k;

public final class MediationRevenueSubscriber {
    private static final String TAG = "MediationRevenueSubscriber";
    public static final MediationRevenueSubscriber instance = new MediationRevenueSubscriber();

    /**
     * The flag is set only after a successful subscribe and is cleared when config disallows the
     * name.
     */
    public static final AtomicBoolean maxSubscribed = new AtomicBoolean(false);
    public static final AtomicBoolean levelPlaySubscribed = new AtomicBoolean(false);
    /** SDK names found absent or failed to subscribe, so they are not tried again. */
    public static final HashSet absentSdks = new HashSet();

    /**
     * Subscribe to an adapter's revenue event if it's allowed by config and actually present, or
     * unsubscribe once it's disabled again.
     */
    public static void updateSubscription(AtomicBoolean subscribed,
                                          String sdkName,
                                          Function0 isSdkPresent,
                                          Function0 onSubscribe,
                                          Function0 onUnsubscribe) {
        // Disallowed here means ConfigManager.c returns false for the name.
        if (!ConfigManager.c(sdkName)) {
            // compareAndSet lets only a set flag trigger the unsubscribe callback, so it runs once
            // per subscription. The flag is cleared before the callback, so it stays false even if
            // the callback throws.
            if (subscribed.compareAndSet(true, false)) {
                Object unsubResult;
                try {
                    onUnsubscribe.invoke();
                    v.a(TAG, "ILRD disabled by config; unsubscribed from " + sdkName);
                    unsubResult = Unit.INSTANCE;
                } catch (Throwable unsubError) {
                    unsubResult = new kotlin.j(unsubError);
                }
                Throwable e = k.a(unsubResult);
                if (e != null) {
                    // An unsubscribe failure is caught here and does not put the name in
                    // absentSdks, so the SDK can be subscribed again later.
                    v.a(TAG, "Failed to unsubscribe from " + sdkName, e);
                }
            }
        } else if (subscribed.get()) {
        } else if (!absentSdks.contains(sdkName)) {
            // The check's result is cast to Boolean. A false result records the name so the check
            // is not repeated.
            if (!(Boolean) isSdkPresent.invoke()) {
                absentSdks.add(sdkName);
                v.a(TAG, sdkName + " not present; skipping revenue subscription");
                AnalyticsClient.a(AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_SUBSCRIPTION_RESULT, 0L, null, sdkName + ":sdk_absent", 6);
            } else {
                Object subscribeResult;
                try {
                    onSubscribe.invoke();
                    // The flag is set only after onSubscribe returns normally.
                    subscribed.set(true);
                    v.a(TAG, "Subscribed to " + sdkName + " revenue events");
                    AnalyticsClient.a(AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_SUBSCRIPTION_RESULT, 0L, null, sdkName + ":success", 6);
                    subscribeResult = Unit.INSTANCE;
                } catch (Throwable subError) {
                    subscribeResult = new kotlin.j(subError);
                }
                Throwable subFailure = k.a(subscribeResult);
                if (subFailure != null) {
                    v.a(TAG, "Failed to subscribe to " + sdkName + " revenue events", subFailure);
                    // A subscribe that throws also goes into absentSdks, so it is not retried on
                    // later calls.
                    absentSdks.add(sdkName);
                    AnalyticsClient.a(AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_SUBSCRIPTION_RESULT, 0L, null, sdkName + ":failed:" + subFailure.getMessage(), 6);
                }
            }
        }
    }

    /**
     * Loads each class by name without initializing it, using this class's loader, and stops at
     * the first failure. Any Throwable, including a missing class or a linkage error, gives false.
     * An empty argument list gives true.
     */
    public static boolean areClassesPresent(String... classNames) {
        Object classResult;
        try {
            int i = 0;
            while (true) {
                if (i < classNames.length) {
                    Class.forName(classNames[i], false, MediationRevenueSubscriber.class.getClassLoader());
                    i++;
                } else {
                    classResult = Unit.INSTANCE;
                    break;
                }
            }
        } catch (Throwable classError) {
            classResult = new kotlin.j(classError);
        }
        return !(classResult instanceof kotlin.j);
    }

    /** Apply the config toggles and subscribe/unsubscribe the supported mediation adapters. */
    public synchronized void initialize(Context context) {
        // The method is synchronized, so two runs cannot interleave, and "max" is handled before
        // "levelplay". Only the "max" subscribe callback receives the context.
        updateSubscription(maxSubscribed,
            "max",
            c.a,
            new d(context),
            e.a);
        updateSubscription(levelPlaySubscribed,
            "levelplay",
            f.a,
            g.a,
            h.a);
    }
}
