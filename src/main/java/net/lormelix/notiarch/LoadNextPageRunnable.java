/*
 * Loads the next page of notifications for an adapter, allowing one load at a time and dropping
 * stale requests. When a list controller exists it queues an async page task; otherwise it posts a
 * refresh to the main handler.
 */
package net.lormelix.notiarch;

import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

public final class LoadNextPageRunnable implements Runnable {
    public final boolean withAnimation;
    public final boolean clearFirst;
    public final AdapterNotifications adapter;
    public final int expectedId;
    public final Runnable onLoaded;

    public LoadNextPageRunnable(AdapterNotifications adapter, int expectedId, boolean withAnimation, boolean clearFirst, Runnable onLoaded) {
        this.adapter = adapter;
        this.expectedId = expectedId;
        this.withAnimation = withAnimation;
        this.clearFirst = clearFirst;
        this.onLoaded = onLoaded;
    }

    @Override
    public void run() {
        // Skips when a load is running, the last page was reached, or searchCookie no longer
        // matches the id captured at creation, so a runnable from an older search does nothing.
        if (!adapter.loading && !adapter.lastPage && adapter.activity.searchCookie == expectedId) {
            Log.v("AdpNotifications", "loadItemsNextPage, withAnimation: " + withAnimation);
            adapter.loading = true;

            // Pages hold 30 items, so page 2 starts at offset 60.
            int offset = adapter.currentPage * 30;

            if (adapter.listController != null) {

                // Outside grid mode, lastPage is set before loading, so the guard above skips any
                // later run.
                if (!adapter.listController.isGrid())
                    adapter.lastPage = true;

                TaskRunner.instance.executeAsync(new LoadPageTask(adapter, offset, clearFirst, withAnimation, onLoaded));
            } else {
                Log.w("AdpNotifications", "loadItemsPage, helperForAdapter NOT SET!");
                // loading stays true on this path; the posted refresh gets the same flags and
                // callback.
                adapter.mainHandler.post(new RefreshRunnable(adapter, clearFirst, withAnimation, onLoaded));
            }
        }
    }
}
