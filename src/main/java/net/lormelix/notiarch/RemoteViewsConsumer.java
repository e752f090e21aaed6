package net.lormelix.notiarch;

import android.widget.RemoteViews;

import java.util.function.Consumer;

/**
 * Receives RemoteViews built for a row and, when there is something to show, passes them to the
 * row's view.
 */
public final class RemoteViewsConsumer implements Consumer {

    public final AdapterNotifications cache;
    public final NotiViewHolder holder;
    public final int position;

    public RemoteViewsConsumer(AdapterNotifications cache,
                        NotiViewHolder holder,
                        int position) {
        this.cache = cache;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void accept(Object result) {
        RemoteViews rv = (RemoteViews) result;
        // Null and the emptyRemoteViews marker both mean nothing to show, so no UI work is posted.
        if (rv == null || rv == AdapterNotifications.emptyRemoteViews) return;
        // Posting to the row's view runs the apply on the UI thread.
        holder.itemView.post(() -> {
            // Applied only while the row still shows the same notification.
            if (holder.customView.getTag() instanceof Integer && (Integer) holder.customView.getTag() == position)
                cache.setCustomView(rv, holder);
        });
    }
}
