/*
 * Receives the background-loaded bitmaps and applies them to the gallery, but only while it still
 * shows the position they were loaded for. The first bitmap, when present, is also passed with the
 * item to show the app in the toolbar.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.util.function.Consumer;

import net.lormelix.db.DBDataItem;

/**
 * Bind loaded bitmaps on UI thread.
 */
public final class BitmapConsumer2 implements Consumer {
    public final AGallery gallery;
    public final int position;
    public final int pos;
    public final int total;
    public final DBDataItem item;

    public BitmapConsumer2(AGallery gallery, int position, int pos, int total, DBDataItem item) {
        this.gallery = gallery;
        this.position = position;
        this.pos = pos;
        this.total = total;
        this.item = item;
    }

    @Override
    public final void accept(Object object) {
        // The object must be a Bitmap array with at least three entries; another type throws
        // ClassCastException.
        Bitmap[] result = (Bitmap[]) object;
        final AGallery activity = this.gallery;

        //bind only if the same position is still shown
        if (!activity.isFinishing() && (activity.notiLayout.getTag() != null && ((Integer) activity.notiLayout.getTag() == this.position))) {
            // Indexes 0, 1 and 2 follow the order DataSupplier fills: picture, large icon, small
            // icon.
            activity.applyBitmaps(result[0], result[1], result[2], pos, total);
            if (item != null && result[0] != null)
                activity.showAppInToolbar(item, result[0]);
        }
    }
}
