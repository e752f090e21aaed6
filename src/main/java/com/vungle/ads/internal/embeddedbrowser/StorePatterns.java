/*
 * Holds the default app store pattern: an http or https URL whose host is one of three store
 * hosts, followed by /, :, ?, # or the end of the string.
 */
package com.vungle.ads.internal.embeddedbrowser;

public abstract class StorePatterns {
    public static final kotlin.text.Regex playStorePattern = new kotlin.text.Regex("^https?://(?:play\\.google\\.com|market\\.android\\.com|play\\.app\\.goo\\.gl)(?:[/:?#]|$)");

    public static final kotlin.text.Regex getPlayStorePattern() {
        return playStorePattern;
    }
}
