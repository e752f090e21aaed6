package net.lormelix.notiarch;

import android.widget.ImageView;

/**
 * For updating a color of an image view when its tag still matches
 */
public final class ImageTagRunnable implements Runnable {
    public final ImageView view;
    public final int tag;
    public final int color;

    public ImageTagRunnable(ImageView view, int tag, int color) {
        this.view = view;
        this.tag = tag;
        this.color = color;
    }

    @Override
    public final void run() {
        // Skips views rebound to another tag. The old color filter is cleared before the new color
        // is applied.
        if(view.getTag() != null && (int)view.getTag() == tag) {
            view.setColorFilter(null);
            view.setColorFilter(color);
        }
    }
}
