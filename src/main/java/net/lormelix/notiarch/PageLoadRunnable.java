/*
 * Starts loading the next page of a BitmapCache's list unless a load is already running, the end
 * was reached, or the list's generation changed since this runnable was made. With a scroll helper
 * set, it submits a LoadPageTask to the background runner; otherwise it logs a warning and posts a
 * ReloadRunnable to the cache's handler. The animation flag, refresh flag and callback are passed
 * on unchanged to whichever of the two runs.
 */
package net.lormelix.notiarch;

import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

public final class PageLoadRunnable implements Runnable {
    public final BitmapCache adapter;
    public final int generation;
    public final boolean withAnimation;
    public final boolean refresh;
    public final Runnable callback;

    public PageLoadRunnable(BitmapCache adapter, int generation, boolean withAnimation, boolean refresh, Runnable callback) {
        this.adapter = adapter;
        this.generation = generation;
        this.withAnimation = withAnimation;
        this.refresh = refresh;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BitmapCache a = this.adapter;
        if(a.loading || a.endReached) {
            return;
        }
        // skip if the list was reloaded since this page was requested
        if(a.state.generation != this.generation) {
            return;
        }
        boolean c = this.withAnimation;
        Log.v("AdpNotifications", "loadItemsNextPage, withAnimation: " + c);
        // Once loading is set, any later runnable returns at the first check until the flag is
        // cleared.
        a.loading = true;
        // With page 3 the limit is 3 × 30 = 90.
        int limit = a.page * 30;
        EndlessScrollListener helperForAdapter = a.helperForAdapter;
        boolean d = this.refresh;
        Runnable e = this.callback;
        if(helperForAdapter != null) {
            // endReached is set before the task is submitted, so this page still loads and only
            // later runs stop.
            if(!helperForAdapter.hasMore()) {
                a.endReached = true;
            }
            TaskRunner.background.submit(new LoadPageTask(a, limit, d, c, e));
        } else {
            Log.w("AdpNotifications", "loadItemsPage, helperForAdapter NOT SET!");
            a.handler.post(new ReloadRunnable(a, d, c, e));
        }
    }
}
