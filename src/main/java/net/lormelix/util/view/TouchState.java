/*
 * Modes of a TouchImageView; NONE is the idle mode.
 */
package net.lormelix.util.view;

enum TouchState {
    NONE,
    DRAG,
    ZOOM,
    FLING,
    ANIMATE_ZOOM
}
