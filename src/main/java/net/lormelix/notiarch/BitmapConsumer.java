/*
 * Receives a bitmap and posts an ImageLoadRunnable to the holder's item view, passing the image
 * view, position, adView and callback. The display step therefore runs on the UI thread once the
 * view's queue reaches it.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.function.Consumer;

/**
 * Posts a loaded bitmap to the holder's item view for display.
 */
public final class BitmapConsumer implements Consumer {
    public final androidx.recyclerview.widget.RecyclerView.ViewHolder holder;
    public final ImageView imageView;
    public final int position;
    public final com.applovin.impl.adview.t adView;
    public final Runnable callback;

    public BitmapConsumer(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, ImageView imageView, int position, com.applovin.impl.adview.t adView, Runnable callback) {
        this.holder = holder;
        this.imageView = imageView;
        this.position = position;
        this.adView = adView;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        // The object must be a Bitmap or the cast throws; nothing is drawn here, the work is only
        // queued.
        holder.itemView.post(new ImageLoadRunnable((Bitmap) obj, imageView, position, adView, callback));
    }
}
