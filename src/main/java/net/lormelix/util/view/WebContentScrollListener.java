package net.lormelix.util.view;

/**
 * Listener accepted by {@link AppWebView#setOnWebContentScrollListener(WebContentScrollListener)}.
 */
@SuppressWarnings("unused")
public interface WebContentScrollListener {
}
