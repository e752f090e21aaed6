package net.lormelix.util.view;

/**
 * Told by TouchImageView after each change of its zoom or position; the new zoom is in its scale
 * field.
 */
public interface ZoomStateListener {
    void updateZoomState();
}
