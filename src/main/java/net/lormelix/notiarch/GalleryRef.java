package net.lormelix.notiarch;

/** Reference to a gallery activity. */
public final class GalleryRef {
    /**
     * Set once at construction and never reassigned.
     */
    public final AGallery gallery;

    public GalleryRef(AGallery gallery) {
        this.gallery = gallery;
    }
}
