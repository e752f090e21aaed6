package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.impl.l9;

import java.util.function.Consumer;

/**
 * Receives a decoded Bitmap, possibly off the UI thread, and hands it to an l9 with the target
 * view and extras.
 */
public final class ImageLoadCallback implements Consumer {
    public final RecyclerView.ViewHolder holder;
    public final ImageView imageView;
    public final int index;
    public final com.applovin.impl.adview.t adView;
    public final Runnable callback;

    public ImageLoadCallback(RecyclerView.ViewHolder holder, ImageView imageView, int index, com.applovin.impl.adview.t adView, Runnable callback) {
        this.holder = holder;
        this.imageView = imageView;
        this.index = index;
        this.adView = adView;
        this.callback = callback;
    }

    public final void accept(Object obj) {
        Bitmap bitmap = (Bitmap) obj;

        // Posting through the item view runs l9 on the UI thread.
        this.holder.itemView.post(new l9(bitmap, this.imageView, this.index,
                this.adView, this.callback));
    }
}
