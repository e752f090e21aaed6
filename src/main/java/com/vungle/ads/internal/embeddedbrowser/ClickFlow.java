/*
 * Routes an ad click, trying the embedded-browser alternatives in a fixed order before falling
 * back to the normal external open. A click is consumed outright if a browser is already active
 * under an enabled config. Otherwise the first of these that succeeds wins: the str link, an
 * installed app for the URL, the embedded browser, then ExternalRouter's default launch.
 */
package com.vungle.ads.internal.embeddedbrowser;

import android.content.Context;
import com.vungle.ads.internal.ui.AdWidget;
import com.vungle.ads.internal.util.AdTracker;
import com.vungle.ads.internal.util.ExternalRouter;
import com.vungle.ads.internal.util.Logger2;
import kotlin.jvm.functions.Function0;

public abstract class ClickFlow {

    public static final void handleClick(
            Context context,
            String url,
            String str,
            ConfigResult configResult,
            AdData mediaResponse,
            AdTracker adTracker,
            AdWidget mraidAdWidget,
            BrowserSessionManager browserSession,
            Object object,
            Function0 onClickHandled,
            Function0 onOpened) {
        // Swallows the click with no callbacks, so a double tap cannot open a second browser while
        // one is showing.
        if (configResult instanceof EnabledPolicyState && browserSession.isBrowserActive()) {
            Logger2.debug("EmbeddedBrowserClickFlow", "browser already active, click consumed");
            return;
        }
        // The str link is tried first and bypasses config resolution, so no browser metrics are
        // sent when it opens.
        if (str != null && ExternalRouter.launch(str, null, context, adTracker, mraidAdWidget, true)) {
            onClickHandled.invoke();
            onOpened.invoke();
            return;
        }
        // resolveRule also sends the request, fallback and error metrics, so it runs once for each
        // click that gets this far.
        EmbeddedBrowserPolicy policy = BrowserAnalytics.resolveRule(configResult, mediaResponse, adTracker);
        int venficationLabel = 0;
        if (policy != null) {
            if (UrlRouter.tryOpenExternal(context, url, policy)) {
                BrowserAnalytics.reportAppOpened(mediaResponse, adTracker, ClickTrigger.CLICK_URL);
                onClickHandled.invoke();
                onOpened.invoke();
                return;
            }
            // When the embedded browser opens, onOpened is handed to it and not invoked here.
            if (browserSession.tryOpenInBrowser(context, policy, mediaResponse, adTracker, object, url, onOpened)) {
                venficationLabel = 1;
            }
        }
        // onClickHandled runs whether or not anything opened. onOpened runs only if the default
        // launch below succeeds, or is left to the browser.
        onClickHandled.invoke();
        if (venficationLabel == 0 && ExternalRouter.launchWithDefaults(null, url, context, adTracker, null, true, 16)) {
            onOpened.invoke();
        }
    }
}
