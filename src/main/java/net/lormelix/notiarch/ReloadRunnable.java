package net.lormelix.notiarch;

import java.util.ArrayList;

/**
 * Reload items page.
 */
public final class ReloadRunnable implements Runnable {
    public final AdpNotifications host;
    public final boolean refresh;
    public final boolean append;
    public final Runnable onDone;

    /**
     * Constructor.
     *
     * @param host notifications adapter
     * @param refresh reset the adapter's items before loading
     * @param append passed on to the page load
     * @param onDone may be null
     */
    public ReloadRunnable(AdpNotifications host, boolean refresh, boolean append, Runnable onDone) {
        this.host = host;
        this.refresh = refresh;
        this.append = append;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // When refresh is set the items are reset first. The page load then starts from a new
        // empty list, and onDone may be null.
        AdpNotifications host1 = host;
        if (refresh)
            host1.resetItems();

        host1.loadItemsPage(new ArrayList<>(), append, onDone);
    }
}
