/*
 * Delivers a loaded bitmap to an image view in one of two ways chosen by type. Type 0 sets the
 * bitmap directly on a ShapeableImageView. Any other type posts the bitmap, view and tag to the
 * view's message queue, wrapped in a runnable of type 5.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.function.Consumer;

/**
 * Bitmap consumer for updating an image when its tag still matches.
 */
public final class BitmapConsumer3 implements Consumer<Bitmap> {
    public final byte type;
    public final ImageView view;
    public final int tag;

    public BitmapConsumer3(ImageView view, int tag, byte type) {
        this.type = type;
        this.view = view;
        this.tag = tag;
    }

    @Override
    public final void accept(Bitmap bitmap) {
        switch(type) {
            case 0:
                // Type 0 requires the view to be a ShapeableImageView, or the cast throws.
                ShapeableImageView v = (ShapeableImageView)view;
                // The bitmap is skipped when it is null or when the view's tag no longer equals
                // the stored tag, so a view rebound to another row keeps its own image. The tag
                // must be an Integer for the cast.
                if(bitmap != null && v.getTag() != null && (int)v.getTag() == tag) {
                    v.setImageBitmap(bitmap);
                    v.setVisibility(View.VISIBLE);
                }
                break;
            default:
                view.post(new androidx.activity.o(bitmap, view, tag, (byte)5));
                break;
        }
    }
}
