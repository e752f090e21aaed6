/*
 * Empty interface that declares no methods.
 */
package net.lormelix.util.view;

public interface ImageTouchMarker {
}
