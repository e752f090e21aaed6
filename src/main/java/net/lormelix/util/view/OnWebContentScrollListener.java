/*
 * Listener type taken by AppWebView's scroll listener setter; it declares no methods.
 */
package net.lormelix.util.view;

public interface OnWebContentScrollListener {
}
