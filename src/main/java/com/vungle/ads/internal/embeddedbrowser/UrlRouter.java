/*
 * Decides where a URL should open and tries to open it outside the embedded browser.
 * tryOpenExternal sends web URLs to an installed non-browser app unless a store rule or the store
 * view pattern says they belong to the browser. openCustomScheme opens non-web schemes that are on
 * the policy's whitelist. All routing failures end in false, never in an exception.
 */
package com.vungle.ads.internal.embeddedbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import com.vungle.ads.internal.util.Logger2;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class UrlRouter {
    private static final String TAG = "EmbeddedBrowser";

    /**
     * Schemes listed here are never treated as custom, so they are never handed to
     * openCustomScheme's whitelist check.
     */
    public static final Set webSchemes = kotlin.collections.j.J0(new String[]{"http", "https", "about", "data", "javascript", "file", "content", "intent", "blob", "ws", "wss", "ftp"});
    public static final Set storeHosts = kotlin.collections.j.J0(new String[]{"play.google.com", "market.android.com", "play.app.goo.gl"});

    /**
     * A scheme must start with a letter, followed by letters, digits, "+", "." or "-".
     */
    public static final kotlin.text.m schemePattern = new kotlin.text.m("[A-Za-z][A-Za-z0-9+.-]*");

    /**
     * A null URL, a URL kept for the browser, or a failed app launch all give false, which lets
     * ClickFlow go on to the embedded browser.
     */
    public static boolean tryOpenExternal(Context context, String url, EmbeddedBrowserPolicy policy) {
        if (url != null && shouldOpenExternally(url, policy) && openInInstalledApp(context, url)) {
            return true;
        }
        return false;
    }

    public static boolean openCustomScheme(EmbeddedBrowserActivity activity, String url, Set schemeWhitelist) {
        // The whitelist holds lower-cased names, so the scheme is lowered before lookup. A scheme
        // that is not listed returns false without any attempt to launch.
        if (hasCustomScheme(url)) {
            String scheme = kotlin.text.o.d1(url, ':');
            Locale locale = Locale.ROOT;
            if (schemeWhitelist.contains(scheme.toLowerCase(locale))) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.addCategory("android.intent.category.BROWSABLE");
                try {
                    activity.startActivity(intent);
                    Logger2.debug(TAG, "custom scheme opened in an installed app");
                    return true;
                } catch (ActivityNotFoundException unused) {
                } catch (Exception e2) {
                    String str = "custom-scheme open failed: " + e2.getClass().getSimpleName();
                    Logger2.error(TAG, str);
                }
            }
        }
        return false;
    }

    public static boolean hasCustomScheme(String url) {
        // Example: prefix "MyApp" passes schemePattern and, lowered to "myapp", is not a web
        // scheme, so the result is true. Prefix "HTTPS" lowers to "https", which is listed, so the
        // result is false.
        int indexOfColon = kotlin.text.o.N0(url, ':', 0, 6);
        if (indexOfColon > 0) {
            String schemeString = url.substring(0, indexOfColon);
            if (schemePattern.b(schemeString)) {
                Set set = webSchemes;
                Locale locale = Locale.ROOT;
                if (!set.contains(schemeString.toLowerCase(locale))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean openInInstalledApp(Context context, String url) {
        // Below API level 30 the non-browser flag is not available, so no launch is attempted and
        // the URL stays with the browser.
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addCategory("android.intent.category.BROWSABLE");
        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER: only an installed non-browser app may handle the URL
        intent.addFlags(1024);
        // A context that is not an Activity cannot start an activity without
        // FLAG_ACTIVITY_NEW_TASK, which this value sets.
        if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
        }
        try {
            context.startActivity(intent);
            Logger2.debug(TAG, "url opened in an installed app");
            return true;
        } catch (ActivityNotFoundException unused) {
            return false;
        } catch (Exception e) {
            String str = "app-open check failed: " + e.getClass().getSimpleName();
            Logger2.error(TAG, str);
            return false;
        }
    }

    public static boolean shouldOpenExternally(String url, EmbeddedBrowserPolicy policy) {
        if (!UrlUtils.isHttpUrl(url)) {
            return false;
        }
        String finalHostStr;
        try {
            finalHostStr = new URI(url).getHost();
        } catch (Throwable e) {
            finalHostStr = null;
        }
        if (finalHostStr == null) {
            return false;
        }
        // Store links, by host list or app store pattern, are not opened externally by this check
        // and stay in the embedded browser.
        if (matchesStoreRule(url, policy)) {
            return false;
        }
        kotlin.text.m storeViewPattern = policy.getStoreViewPattern();
        // find matches anywhere in the URL, so a store view pattern that hits any part of it keeps
        // the URL out of the external path.
        return !(storeViewPattern != null && storeViewPattern.a.matcher(url).find());
    }

    public static boolean matchesStoreRule(String url, EmbeddedBrowserPolicy policy) {
        if (!UrlUtils.isHttpUrl(url)) {
            return false;
        } else if (policy.getStoreViewPattern() == null) {
            kotlin.text.m appStoreUrlPattern = policy.getAppStoreUrlPattern();
            return appStoreUrlPattern != null && appStoreUrlPattern.a.matcher(url).find();
        } else {
            String urlHost;
            try {
                urlHost = new URI(url).getHost();
            } catch (Throwable e) {
                urlHost = null;
            }
            if (urlHost == null) {
                return false;
            }
            // When a store view pattern exists, store detection uses only this fixed host list,
            // compared lower-case, so "PLAY.GOOGLE.COM" matches.
            Set set = storeHosts;
            Locale locale = Locale.ROOT;
            return set.contains(urlHost.toLowerCase(locale));
        }
    }
}
