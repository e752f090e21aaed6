package net.lormelix.cmp;

/**
 * HCmp holds one as the deferred display hook, run once the consent SDK has loaded.
 */
public interface LoadedCallback {
    void onLoaded();
}
