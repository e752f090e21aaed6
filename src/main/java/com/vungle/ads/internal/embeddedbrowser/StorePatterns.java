package com.vungle.ads.internal.embeddedbrowser;

public abstract class StorePatterns {
    /**
     * Anchored at the start, and the host must be followed by /, :, ?, # or the end, so
     * "play.google.com.x" is rejected.
     */
    public static final kotlin.text.m playStorePattern = new kotlin.text.m("^https?://(?:play\\.google\\.com|market\\.android\\.com|play\\.app\\.goo\\.gl)(?:[/:?#]|$)", 0);

    public static final kotlin.text.m getPlayStorePattern() {
        return playStorePattern;
    }
}
