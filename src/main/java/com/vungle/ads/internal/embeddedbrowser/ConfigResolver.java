/*
 * Picks one embedded-browser config from a list by an index given as a string and classifies the
 * outcome. A null list gives UnsetConfig. A bad index gives InvalidResult with a reason. An empty
 * config gives DisabledConfig, and a usable one gives EnabledPolicyState. The reason strings feed
 * the error tag in BrowserAnalytics.
 */
package com.vungle.ads.internal.embeddedbrowser;

import com.vungle.ads.internal.model.EmbeddedBrowserConfig;
import com.vungle.ads.internal.util.Logger2;

import java.util.List;

public abstract class ConfigResolver {
    private static final String TAG = "EmbeddedBrowser";

    public static ConfigResult resolveConfigByIndex(String indexString, List configs) {
        int i = 0;
        if (configs == null) {
            return UnsetConfig.INSTANCE;
        }
        // A null index string keeps index 0, so the first config is used. A string that yields no
        // integer, such as "abc", gives InvalidResult("non_integer").
        if (indexString != null) {
            Integer integer = kotlin.text.v.w0(indexString);
            if (integer == null) {
                Logger2.debug(TAG, "index is not an integer, " + "original click behavior");
                return new InvalidResult("non_integer");
            }
            i = integer.intValue();
        }
        return resolveConfig(configs, i);
    }

    public static ConfigResult resolveConfig(List configs, int index) {
        if (configs == null) {
            return UnsetConfig.INSTANCE;
        }
        if (index < 0) {
            Logger2.debug(TAG, "index " + index + " is negative" + ", original click behavior");
            return new InvalidResult("negative");
        }
        // With 2 configs, index 2 or more is rejected as "out_of_bounds"; index 1 is the last
        // valid one.
        if (index >= configs.size()) {
            Logger2.debug(TAG, "index " + index + " out of bounds (" + configs.size() + ')' + ", original click behavior");
            return new InvalidResult("out_of_bounds");
        }
        EmbeddedBrowserPolicy policy = PolicyParser.parsePolicy((EmbeddedBrowserConfig) configs.get(index));
        // parsePolicy returns null when the config sets none of its fields, which is logged as
        // "{}" and treated as disabled.
        if (policy == null) {
            Logger2.debug(TAG, "configs[" + index + "] is {}, " + "original click behavior");
            return DisabledConfig.INSTANCE;
        }
        return new EnabledPolicyState(policy);
    }
}
