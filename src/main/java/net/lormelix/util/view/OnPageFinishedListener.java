package net.lormelix.util.view;

/**
 * <p>Listener type for {@link AppWebView#setOnPageFinishedListener(OnPageFinishedListener)}.</p>
 */
@SuppressWarnings({"unused", "JavadocDeclaration"})
public interface OnPageFinishedListener {
}
