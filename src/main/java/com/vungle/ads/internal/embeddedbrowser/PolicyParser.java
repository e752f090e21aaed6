/*
 * Builds an EmbeddedBrowserPolicy from one raw config. Each pattern is validated, its limits are
 * enforced, and scheme names are normalised. A config that sets none of store pattern, app store
 * pattern, ii URL and schemes yields null, meaning disabled. The store pattern decides whether an
 * app store pattern is considered at all. A store pattern that fails keeps its reason in the
 * policy, which BrowserAnalytics.reportInvalidStoreRule reports.
 */
package com.vungle.ads.internal.embeddedbrowser;

import com.vungle.ads.internal.model.EmbeddedBrowserConfig;
import com.vungle.ads.internal.util.Logger2;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public abstract class PolicyParser {
    public static EmbeddedBrowserPolicy parsePolicy(EmbeddedBrowserConfig fieldsModel) {
        kotlin.text.m appStorePattern;
        // The check is for null, not empty, so a config with only "" fields still produces a
        // policy.
        if (fieldsModel.getStorePattern() == null && fieldsModel.getAppStorePattern() == null && fieldsModel.getIiUrl() == null && fieldsModel.getSchemes() == null) {
            return null;
        }
        String storePatternString = fieldsModel.getStorePattern();
        CompiledPattern storeResult;
        if (storePatternString != null && storePatternString.length() != 0) {
            // Patterns over 2048 characters are never compiled; a 2049-character pattern is
            // dropped with "over_length".
            if (storePatternString.length() > 2048) {
                Logger2.error("EmbeddedBrowserPolicy", "store pattern too long (" + storePatternString.length() + "), " + "pattern dropped");
                storeResult = new CompiledPattern(null, "over_length");
            } else {
                try {
                    storeResult = new CompiledPattern(new kotlin.text.m(storePatternString), null);
                } catch (Exception e) {
                    Logger2.error("EmbeddedBrowserPolicy", "invalid store pattern, pattern dropped");
                    storeResult = new CompiledPattern(null, "invalid_regex");
                }
            }
        } else {
            storeResult = new CompiledPattern(null, null);
        }
        kotlin.text.m storeViewPattern = storeResult.getRegex();
        // An app store pattern is used only when the store pattern is absent or empty. A dropped
        // store pattern leaves its invalid reason set, so the app store pattern stays null as
        // well.
        if (storeResult.getRegex() != null || storeResult.getInvalidReason() != null) {
            appStorePattern = null;
        } else {
            String appStorePatternString = fieldsModel.getAppStorePattern();
            // An absent app store pattern falls back to the default store pattern. An empty one,
            // one over 2048 characters, or one that fails to compile gives no app store matching.
            if (appStorePatternString == null) {
                appStorePattern = StorePatterns.getPlayStorePattern();
            } else {
                appStorePattern = null;
                if (!(appStorePatternString.length() == 0 || appStorePatternString.length() > 2048)) {
                    try {
                        appStorePattern = new kotlin.text.m(appStorePatternString);
                    } catch (Throwable throwable) {
                        appStorePattern = null;
                    }
                }
            }
        }
        String ii = fieldsModel.getIiUrl();
        // An empty ii URL is stored as null, so reportInvalidStoreRule treats it the same as a
        // missing one.
        if (ii != null) {
            if (ii.length() <= 0) {
                ii = null;
            }
        }
        String invalidPattern = storeResult.getInvalidReason();
        Iterable schemeList = fieldsModel.getSchemes();
        if (schemeList == null) {
            schemeList = kotlin.collections.u.a;
        }
        // Each scheme is lower-cased in Locale.ROOT, so matching in UrlRouter ignores case.
        // Gathering them into a set collapses duplicates such as "MyApp" and "myapp".
        ArrayList result = new ArrayList(kotlin.collections.m.A0(schemeList, 10));
        for (String item : (Iterable<String>) schemeList) {
            result.add(kotlin.text.o.g1(item).toString().toLowerCase(Locale.ROOT));
        }
        Set schemeWhitelist = kotlin.collections.k.d1(result);
        return new EmbeddedBrowserPolicy(storeViewPattern, ii, invalidPattern, schemeWhitelist, appStorePattern);
    }
}
