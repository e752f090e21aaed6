/*
 * Receives the result of an asynchronous bitmap load and hands the bitmap to a GalleryAdapter for
 * one FullScreenViewHolder. The result is used only while the adapter is not destroyed and the
 * holder is still reachable.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

public final class BitmapResultConsumer implements BiConsumer {
    public final GalleryAdapter loader;
    public final WeakReference targetRef;
    public final int index;
    public final int slot;

    public BitmapResultConsumer(GalleryAdapter loader, WeakReference targetRef, int index, int slot) {
        this.loader = loader;
        this.targetRef = targetRef;
        this.index = index;
        this.slot = slot;
    }

    @Override
    public final void accept(Object bitmap, Object throwable) {
        GalleryAdapter loader = this.loader;
        Reference targetRef = this.targetRef;
        int index = this.index;
        int slot = this.slot;
        Bitmap bmp = (Bitmap) bitmap;
        Throwable t = (Throwable) throwable;
        // Results arriving after the adapter is destroyed are dropped.
        if (!loader.destroyed) {
            // The holder is weakly held; if it was collected, the result is discarded.
            FullScreenViewHolder holder = (FullScreenViewHolder) targetRef.get();
            if (holder != null) {
                // The index and slot captured at request time go with the bitmap.
                loader.applyBitmapIfCurrent(index, slot, holder, bmp);
            }
        }
    }
}
