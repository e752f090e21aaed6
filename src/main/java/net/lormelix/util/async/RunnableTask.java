package net.lormelix.util.async;

import net.lormelix.billing.BillingTask;

/**
 * Execute something in background, without callbacks
 */
public final class RunnableTask extends TaskBase {

    public final BillingTask runnable;

    /**Execute something in the background only, without callbacks
     * @param runnable task to execute*/
    @SuppressWarnings("WeakerAccess")
    public RunnableTask(BillingTask runnable) {
        // With no instance name, the task name is just the simple class name.
        super(null);
        this.runnable = runnable;
    }

    @Override
    public final Object call() {
        runnable.run();
        // Always null. There is no result to deliver.
        return null;
    }
}
