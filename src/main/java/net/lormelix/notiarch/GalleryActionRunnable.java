package net.lormelix.notiarch;

import android.view.View;

/**
 * Delayed UI actions on the gallery.
 */
public final class GalleryActionRunnable implements Runnable {
    public final AGallery gallery;
    public final byte action;

    /**
     * Constructor.
     *
     * @param gallery associated gallery activity
     * @param action 0 shows overlays, 1 hides the overlay view, any other hides the notification layout
     */
    public GalleryActionRunnable(AGallery gallery, byte action) {
        this.action = action;
        this.gallery = gallery;
    }

    @Override
    public final void run() {
        // Any action other than 0 or 1 hides notiLayout.
        switch (action) {
            case 0:
                gallery.showOverlays();
                break;
            case 1:
                gallery.toolbar.setVisibility(View.GONE);
                break;
            default:
                gallery.notiLayout.setVisibility(View.GONE);
        }
    }
}
