/*
 * Runs one of three gallery actions chosen by type: 0 refreshes the view, 1 hides the loading
 * view, and any other value hides the details panel.
 */
package net.lormelix.notiarch;

public final class GalleryRunnable implements Runnable {
    public final byte type;
    public final AGallery gallery;

    public GalleryRunnable(AGallery gallery, byte type) {
        this.type = type;
        this.gallery = gallery;
    }

    public final void run() {
        switch (this.type) {
            case 0:
                ((AGallery) this.gallery).refreshView();
                break;
            case 1:
                ((AGallery) this.gallery).loadingView.setVisibility(8);
                break;
            default:
                ((AGallery) this.gallery).detailsPanel.setVisibility(8);
        }
    }
}
