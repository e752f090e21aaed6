package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;


import java.util.function.Consumer;

/**
 * Receives a decoded Bitmap, possibly off the UI thread, and shows it in the target view on the
 * UI thread.
 */
public final class ImageLoadCallback implements Consumer {
    public final RecyclerView.ViewHolder holder;
    public final ImageView imageView;
    public final int index;
    public final Runnable adView;
    public final Runnable callback;

    public ImageLoadCallback(RecyclerView.ViewHolder holder, ImageView imageView, int index, Runnable adView, Runnable callback) {
        this.holder = holder;
        this.imageView = imageView;
        this.index = index;
        this.adView = adView;
        this.callback = callback;
    }

    public final void accept(Object obj) {
        Bitmap bitmap = (Bitmap) obj;

        // Posting through the item view runs l9 on the UI thread.
        this.holder.itemView.post(() -> {
            // A recycled view now tagged with another id keeps what it shows.
            if (imageView.getTag() == null || (int) imageView.getTag() != index)
                return;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(android.view.View.VISIBLE);
                if (adView != null)
                    adView.run();
            } else {
                imageView.setImageDrawable(null);
                imageView.setVisibility(android.view.View.GONE);
                if (callback != null)
                    callback.run();
            }
        });
    }
}
