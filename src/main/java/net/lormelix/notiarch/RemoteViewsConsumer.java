package net.lormelix.notiarch;

import android.widget.RemoteViews;

import java.util.function.Consumer;

/**
 * Receives RemoteViews built for a row and, when there is something to show, passes them to the
 * row's view.
 */
public final class RemoteViewsConsumer implements Consumer {

    public final BitmapCache cache;
    public final NotificationViewHolder holder;
    public final int position;

    public RemoteViewsConsumer(BitmapCache cache,
                        NotificationViewHolder holder,
                        int position) {
        this.cache = cache;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void accept(Object result) {
        RemoteViews rv = (RemoteViews) result;
        // Null and the EMPTY_VIEWS marker both mean nothing to show, so no UI work is posted.
        if (rv == null || rv == BitmapCache.EMPTY_VIEWS) return;
        // Posting to the row's view runs the apply on the UI thread.
        holder.itemView.post(new com.applovin.impl.sdk.a0(cache, holder, position, rv, (byte) 2));
    }
}
