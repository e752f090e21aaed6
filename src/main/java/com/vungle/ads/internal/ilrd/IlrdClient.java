/*
 * Collects impression-level revenue event builders in a shared static queue and sends them in
 * batches. postEvent stamps the time on the caller's thread and hands captureEvent to the
 * background executor. captureEvent builds the event from the supplied block, queues it under the
 * INSTANCE lock, and calls sendBatch once the queue holds minBatchSize events. configure has to
 * run first: postEvent drops events while executor is null, and sendBatch returns while apiClient
 * is null. When delivery is enabled, configure also schedules a periodic postFlush that sends
 * whatever is queued, and stop cancels that schedule and discards the queue.
 */
package com.vungle.ads.internal.ilrd;

import com.vungle.ads.internal.AnalyticsClient;
import com.vungle.ads.internal.model.o3;
import com.vungle.ads.internal.model.p3;
import com.vungle.ads.internal.network.VungleApiClient;
import com.vungle.ads.internal.protos.Ilrd;
import com.vungle.ads.internal.protos.Sdk;
import com.vungle.ads.internal.util.v;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.k;

/** Collects impression-level revenue events and delivers them in batches. */
public final class IlrdClient {

    private static final String TAG = "IlrdClient";

    /**
     * The shared lock. captureEvent synchronizes on it, and the synchronized configure, stop and
     * sendBatch block lock the same object when they are called on INSTANCE.
     */
    public static final IlrdClient INSTANCE = new IlrdClient();

    /**
     * Unbounded, so put does not wait for space. captureEvent fills it, sendBatch drains it and
     * stop clears it.
     */
    public static final LinkedBlockingQueue<Ilrd.IlrdEvent.Builder> eventQueue =
        new LinkedBlockingQueue<>();

    /**
     * configure clamps this to at least 1. With the default of 1, every accepted event starts a
     * send.
     */
    public static int minBatchSize = 1;

    /**
     * Both volatile fields are copied into a local before each null check, so a concurrent
     * configure cannot swap the value between the check and its use.
     */
    public static volatile VungleApiClient apiClient;
    public static volatile com.vungle.ads.internal.executor.j executor;
    public static ScheduledExecutorService scheduler;
    public static ScheduledFuture<?> scheduledFlush;
    /**
     * Kept so that a later configure with the same interval can keep the running schedule instead
     * of replacing it.
     */
    public static long intervalMillis;

    /** Public entry point: enqueue a revenue event without blocking the caller. */
    public static void postEvent(String methodName, Function0 block) {
        com.vungle.ads.internal.executor.j localExecutor = executor;
        if (localExecutor == null) {
            v.a(TAG, "ILRD not initialized; dropping " + methodName + " event");
            return;
        }
        // The time is taken before the hand-off, so the event carries the moment of the call
        // rather than the moment the executor runs the task.
        final long tsMs = System.currentTimeMillis();
        localExecutor.a(
            () -> captureEvent(block, tsMs, methodName),
            () -> reportCaptureFailure(methodName));
    }

    /** Builds the event, queues it and sends a batch once enough events are queued. */
    public static final void captureEvent(Function0 block, long tsMs, String methodName) {
        Ilrd.IlrdEvent.Builder builder;
        try {
            // The block must return an IlrdEvent.Builder. A throw from the block or a failed cast
            // is caught, and the event is dropped with a "parse_failed" tag.
            builder = ((Ilrd.IlrdEvent.Builder) block.invoke()).setTsMs(tsMs);
        } catch (Throwable parseError) {
            v.a(TAG, "Failed to parse " + methodName + " revenue event", parseError);
            AnalyticsClient.a(
                AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_CALLBACK_RESULT,
                0L, null,
                methodName + ":parse_failed:" + parseError.getMessage(), 6);
            return;
        }
        boolean batchReady;
        synchronized (INSTANCE) {
            try {
                eventQueue.put(builder);
            } catch (Throwable captureError) {
                v.a(TAG, "Cannot capture ILRD event", captureError);
                AnalyticsClient.a(
                    AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_CALLBACK_RESULT,
                    0L, null, builder.getSource() + ":capture_failed", 6);
                return;
            }
            // The size is checked under the same lock as the put and as sendBatch's drain. For
            // example, with minBatchSize 5 and four events queued, this put makes five and
            // batchReady becomes true.
            batchReady = eventQueue.size() >= minBatchSize;
        }
        AnalyticsClient.a(
            AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_CALLBACK_RESULT,
            0L, null, builder.getSource() + ":accepted", 6);
        // sendBatch runs outside the lock. If another thread drains the queue first, this call
        // finds it empty and returns.
        if (batchReady) {
            INSTANCE.sendBatch();
        }
    }

    public static final void reportCaptureFailure(String methodName) {
        AnalyticsClient.a(
            AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_CALLBACK_RESULT,
            0L, null, methodName + ":capture_failed", 6);
    }

    /** Start, update or stop ILRD delivery with the given config. */
    public synchronized void configure(VungleApiClient apiClient,
                                       com.vungle.ads.internal.executor.j backgroundExecutor,
                                       boolean enabled,
                                       int batchSize,
                                       long intervalSeconds) {
        v.a(TAG, "initOrUpdate enabled=" + enabled);
        IlrdClient.apiClient = apiClient;
        executor = backgroundExecutor;
        // Values below 1 are raised to 1. For example, an intervalSeconds of 0 becomes 1 second,
        // which is 1000 ms.
        minBatchSize = batchSize >= 1 ? batchSize : 1;
        long newIntervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds >= 1L ? intervalSeconds : 1L);
        // On disable, the number of queued events is reported with "config_disabled" before stop
        // clears them.
        if (!enabled) {
            int dropped = eventQueue.size();
            if (dropped > 0) {
                AnalyticsClient.a(
                    AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_DELIVERY_RESULT, dropped,
                    null, "config_disabled", 4);
            }
            stop();
        } else {
            if (scheduledFlush != null) {
                // If a flush is already scheduled with an unchanged interval, the running schedule
                // is kept as it is.
                if (newIntervalMillis == intervalMillis) {
                    intervalMillis = newIntervalMillis;
                    return;
                }
                // cancel(false) lets a flush that is already running finish.
                scheduledFlush.cancel(false);
            }
            ScheduledExecutorService s = scheduler;
            // The single-thread scheduler is created only when none exists, so it is reused across
            // reconfigurations until stop shuts it down.
            if (s == null) {
                s = Executors.newSingleThreadScheduledExecutor(
                    new com.vungle.ads.internal.executor.c("vng_ilrd"));
                scheduler = s;
            }
            // With a fixed delay, each flush tick starts one interval after the previous one ends,
            // and the first starts one interval from now. The tick only posts the flush to the
            // background executor.
            scheduledFlush = s.scheduleWithFixedDelay(
                () -> postFlush(this), newIntervalMillis, newIntervalMillis, TimeUnit.MILLISECONDS);
        }
        intervalMillis = newIntervalMillis;
    }

    /** Hands a flush to the background executor, if one is set. */
    public static final void postFlush(IlrdClient client) {
        // If no executor is set, the tick does nothing and the queued events wait.
        com.vungle.ads.internal.executor.j localExecutor = executor;
        if (localExecutor != null) {
            localExecutor.execute(IlrdClient::flush);
        }
    }

    public static final void flush() {
        INSTANCE.sendBatch();
    }

    /** Stop background work and discard any queued events. */
    public synchronized void stop() {
        if (scheduledFlush != null) {
            scheduledFlush.cancel(false);
            scheduledFlush = null;
        }
        if (scheduler != null) {
            // The scheduler is nulled after shutdownNow, so the next enabled configure creates a
            // fresh one.
            scheduler.shutdownNow();
            scheduler = null;
        }
        // Queued events are discarded without being sent.
        eventQueue.clear();
    }

    public static Ilrd.IlrdEvent.Builder newEventBuilder(String source, String sourceSdkVersion) {
        // Each builder gets a fresh random UUID. Callers then add their fields, and the postEvent
        // block returns the builder.
        return Ilrd.IlrdEvent.newBuilder()
            .setEventUuid(UUID.randomUUID().toString())
            .setSource(source)
            .setSourceSdkVersion(sourceSdkVersion);
    }

    /** Drain the queue, build a batch, and send it. */
    public final void sendBatch() {
        VungleApiClient client = apiClient;
        // Returning here before the drain leaves the events queued for a later attempt.
        if (client == null) return;
        ArrayList<Ilrd.IlrdEvent.Builder> uncompressed = new ArrayList<>();
        synchronized (this) {
            // drainTo moves every queued builder at once under the lock, so a concurrent capture
            // cannot slip in between.
            eventQueue.drainTo(uncompressed);
        }
        // For example, a periodic flush on an empty queue sends nothing.
        if (uncompressed.isEmpty()) return;
        Object batchResult;
        try {
            // The result of client.a(false) supplies the identifiers for buildBatch. A throw while
            // building or serializing is caught and wrapped in kotlin.j.
            batchResult = buildBatch(uncompressed, client.a(false)).toByteArray();
        } catch (Throwable batchError) {
            batchResult = new kotlin.j(batchError);
        }
        Throwable payloadError = k.a(batchResult);
        if (payloadError != null) {
            v.a(TAG, "Cannot build ILRD batch", payloadError);
            // The drained events are already out of the queue, so after a build failure they are
            // counted here and not retried.
            AnalyticsClient.a(
                AnalyticsClient.INSTANCE, Sdk.SDKMetric.SDKMetricType.ILRD_DELIVERY_RESULT,
                uncompressed.size(), null,
                "build_failed:" + payloadError.getMessage(), 4);
        }
        byte[] payload = batchResult instanceof kotlin.j ? null : (byte[]) batchResult;
        if (payload == null) {
            return;
        }
        // The drained builders are handed to a new a together with the serialized payload.
        client.a(payload, new a(uncompressed));
    }

    /** Build an ILRD batch proto. OS is always set; null identifiers are left unset. */
    public static Ilrd.IlrdBatch buildBatch(ArrayList<Ilrd.IlrdEvent.Builder> events, p3 ids) {
        Ilrd.IlrdBatch.Builder builder = Ilrd.IlrdBatch.newBuilder();
        List<Ilrd.IlrdEvent> builtEvents = new ArrayList<>(events.size());
        Iterator<Ilrd.IlrdEvent.Builder> builderIterator = events.iterator();
        while (builderIterator.hasNext()) {
            Ilrd.IlrdEvent.Builder event = builderIterator.next();
            // Events are built in drain order, which is the order they were queued.
            builtEvents.add((Ilrd.IlrdEvent) event.build());
        }
        builder.addAllEvents(builtEvents);
        builder.setOs(ids.d());
        Integer lmtFlag = ids.c();
        // When ids.c() returns 1, ifa and gaid are both left unset. A null or any other value lets
        // each be set if present.
        if (lmtFlag == null || lmtFlag != 1) {
            String advertisingId = ids.b();
            if (advertisingId != null) {
                builder.setIfa(advertisingId);
            }
            o3 vungleIds = ids.a();
            if (vungleIds != null) {
                String gaid = vungleIds.c();
                if (gaid != null) {
                    builder.setGaid(gaid);
                }
            }
        }
        // The app set ID and its scope are set whatever ids.c() returns. The scope Number is
        // narrowed with intValue.
        o3 vungleIds = ids.a();
        if (vungleIds != null) {
            String appSetId = vungleIds.a();
            if (appSetId != null) {
                builder.setAppSetId(appSetId);
            }
        }
        o3 vungleIds2 = ids.a();
        if (vungleIds2 != null) {
            Number scope = vungleIds2.b();
            if (scope != null) {
                builder.setAppSetIdScope(scope.intValue());
            }
        }
        return (Ilrd.IlrdBatch) builder.build();
    }
}
