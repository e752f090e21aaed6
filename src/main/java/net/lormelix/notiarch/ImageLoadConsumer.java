/*
 * Applies a finished image load to a gallery holder and ignores null results. Once the bitmap is
 * shown, the adapter's selection listener is called with the position, but only if a listener is
 * set and that position is still the adapter's current selection.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.util.function.Consumer;

import net.lormelix.util.view.TouchImageView;

/**
 * Adapter item image load consumer.
 */
public final class ImageLoadConsumer implements Consumer<Object> {
    public final GalleryAdapter adapter;
    public final ImageViewHolder holder;
    public final int expectedTag;
    public final int position;

    public ImageLoadConsumer(GalleryAdapter adapter, ImageViewHolder holder, int expectedTag, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.expectedTag = expectedTag;
        this.position = position;
    }

    @Override
    public void accept(Object bitmapObj) {
        TouchImageView imageView = holder.image;
        Bitmap bitmap = (Bitmap) bitmapObj;
        if(bitmap != null) {
            Object currentTag = imageView.getTag();
            // A null or different tag means the holder was rebound to other content, so the bitmap
            // is dropped.
            if(currentTag != null && (int) currentTag == expectedTag) {
                imageView.setImageBitmap(bitmap);

                if(adapter.selectionListener != null) {
                    if(position == adapter.currentSelectedPosition)
                        adapter.selectionListener.k(position);
                }
            }
        }
    }
}
