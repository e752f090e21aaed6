package net.lormelix.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

import net.lormelix.util.Log;

/**
 * Polls until the available SKUs are read or the retries run out,
 * then posts the callback to the main thread.
 */
public final class SkuPollTask extends TimerTask {
    public final int[] retryCount;
    public final BillingParent.OnBillingAvailableSkus callback;
    public final PlayBillingProvider provider;

    /**
     * Constructor
     * @param retryCount shared retry counter
     * @param callback callback for the available SKUs
     */
    public SkuPollTask(PlayBillingProvider provider, final int[] retryCount, BillingParent.OnBillingAvailableSkus callback) {
        super();
        this.retryCount = retryCount;
        this.callback = callback;
        this.provider = provider;
    }

    @Override
    public final void run() {
        if (provider.skusLoading) {//the callback has already been executed, no need to continue
            provider.repeatTimer.cancel();
            return;
        }

        retryCount[0]++;
        if (BillingProvider.billingAvailableSkus == null && retryCount[0] <= 4) {//SKUs are not ready yet and there are retries left
            Log.w("BillingPlay", provider.activityPrefix(null) + "getAvailableSkus, billing not ready..., retry: " + retryCount[0]);
            return;
        }
        //onBillingAvailableSkus is retrieved or too much waiting
        provider.repeatTimer.cancel();

        new Handler(Looper.getMainLooper()).post(new BillingTask(this, callback, (byte) 1));
    }
}
