/*
 * Puts a finished image load into an ImageView, but only if the view's tag still equals
 * expectedTag. A view that has since been rebound to another item is left alone. A bitmap is shown
 * and onLoaded runs. A null bitmap clears the image, sets the view to GONE and runs onEmpty. A
 * missing tag skips both paths.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public final class ImageLoadRunnable implements Runnable {
    public final Bitmap bitmap;
    public final ImageView imageView;
    public final int expectedTag;
    public final Runnable onLoaded;
    public final Runnable onEmpty;

    public ImageLoadRunnable(
            Bitmap bitmap,
            ImageView imageView,
            int expectedTag,
            Runnable onLoaded,
            Runnable onEmpty) {
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.expectedTag = expectedTag;
        this.onLoaded = onLoaded;
        this.onEmpty = onEmpty;
    }

    @Override
    public final void run() {
        if (bitmap != null) {
            // The (int) cast unboxes the tag, so the tag must be an Integer here or a
            // ClassCastException follows.
            if (imageView.getTag() != null
                    && (int) imageView.getTag() == expectedTag) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                if (onLoaded != null) onLoaded.run();
            }
        } else {
            if (imageView.getTag() != null
                    && (int) imageView.getTag() == expectedTag) {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
                if (onEmpty != null) onEmpty.run();
            }
        }
    }
}
