package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.function.Consumer;

/**
 * Applies a loaded Bitmap to an ImageView only if the view's tag still equals expectedTag, so a
 * result that arrives after the view was rebound to another item is dropped.
 */
public final class ImageLoadCallback2 implements Consumer<Object> {
    public final byte type;
    @NonNull public final ImageView view;
    public final int expectedTag;

    public ImageLoadCallback2(@NonNull ImageView view, int expectedTag, byte type) {
        this.type = type;
        this.view = view;
        this.expectedTag = expectedTag;
    }

    @Override
    public void accept(Object result) {
        Bitmap bmp = (Bitmap) result;
        switch (type) {
            // Type 0 sets the image directly in accept and ignores a null bitmap, leaving the
            // previous image in place.
            case 0:
                ShapeableImageView imageView = (ShapeableImageView) view;
                int expectedTag = this.expectedTag;

                if (bmp != null && imageView.getTag() != null && (int) imageView.getTag() == expectedTag) { //check that this is still the same view & tag
                    imageView.setImageBitmap(bmp);
                    imageView.setVisibility(View.VISIBLE);
                }

                break;

            default:
                // Other types post to the view's thread and always set the bitmap, hiding the view
                // when the bitmap is null or the shared empty placeholder.
                view.post(() -> {
                    if (view.getTag() != null && (int) view.getTag() == this.expectedTag) {
                        view.setImageBitmap(bmp);
                        view.setVisibility(bmp != null && bmp != AdapterNotifications.emptyBitmap ? View.VISIBLE : View.GONE);
                    }
                });
                break;
        }
    }
}
