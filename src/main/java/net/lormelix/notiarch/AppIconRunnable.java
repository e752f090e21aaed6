/*
 * Applies a package icon to an image view only when the view's tag still equals the tag captured
 * at construction, so a view whose tag has changed in the meantime is left alone.
 */
package net.lormelix.notiarch;

import android.widget.ImageView;

import androidx.annotation.NonNull;

public final class AppIconRunnable implements Runnable {

    public final ImageView image;
    public final int tag;
    public final int color;

    public AppIconRunnable(@NonNull final ImageView image, final int tag, final int color) {
        this.image = image;
        this.tag = tag;
        this.color = color;
    }

    @Override
    public void run() {
        // A null tag or a different int skips the update; any non-null tag is cast to int.
        if (image.getTag() != null && ((int) image.getTag()) == tag) {
            image.setColorFilter(null);
            AdapterNotifications.setPackageIcon(color, image);
        }
    }
}
