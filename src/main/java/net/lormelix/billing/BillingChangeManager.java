/*
 * Debounces sends: each call cancels the pending drain and schedules it 100 ms later, so a burst
 * of sends drains once, 100 ms after the last one.
 */
package net.lormelix.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

// Queues billing change bundles and posts them to the main thread,
// batching sends with a short delay.
public class BillingChangeManager {
    private static final String TAG = "BillingChangeManager";

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final BillingChangeLiveData changeLiveData = new BillingChangeLiveData();
    private static final ConcurrentLinkedQueue<Bundle> queue = new ConcurrentLinkedQueue<>();

    /**
     * Kept as a single instance so that removeCallbacks can find and cancel the earlier post.
     */
    private static final Runnable runnableSend = () -> drainQueue();

    public static BillingChangeLiveData getLiveData() {
        return changeLiveData;
    }

    private static void drainQueue() {
        while(!queue.isEmpty()) {
            Bundle changeBundle = queue.poll();
            if(changeBundle != null) {
                // Each bundle is posted separately, in queue order, so every value is set on the
                // main thread.
                handler.post(() -> changeLiveData.setValue(changeBundle));
            }
        }
    }

    public static void send(Bundle changeBundle) {
        if(changeBundle == null)
            return;
        queue.add(changeBundle);

        handler.removeCallbacks(runnableSend);
        handler.postDelayed(runnableSend, 100);
    }

}
