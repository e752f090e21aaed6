package net.lormelix.cmp;

/**
 * Marker interface with no methods. HCmp holds one as the deferred display hook.
 */
public interface LoadedCallback {
}
