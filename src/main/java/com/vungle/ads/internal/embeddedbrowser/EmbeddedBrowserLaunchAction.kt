package com.vungle.ads.internal.embeddedbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import com.vungle.ads.internal.embeddedbrowser.UrlUtils.redactUrl
import com.vungle.ads.internal.embeddedbrowser.UrlUtils.validateUrl
import com.vungle.ads.internal.protos.Sdk
import com.vungle.ads.internal.util.AdTracker
import com.vungle.ads.internal.util.Logger
import java.lang.ref.WeakReference

/**
 * Opens the landing URL in the embedded browser.
 *
 * Returns `true` when the browser was started or is already active, and `false` when the landing URL is
 * invalid or the browser activity could not be started; both failures are reported as an SDK error and a
 * fallback.
 */
internal class EmbeddedBrowserLaunchAction(
    private val context: Context,
    private val policy: EmbeddedBrowserPolicy,
    private val ad: AdData,
    private val tracker: AdTracker,
    private val owner: Any?,
    private val landingUrl: String?,
    private val onOriginalClick: () -> Unit,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val urlError = landingUrl.validateUrl()
        if (urlError != 0) {
            Logger.i("EmbeddedBrowser", "[launch] landing url rejected (${ErrorReason.describe(urlError)}), original click behavior: ${landingUrl.redactUrl()}")
            EmbeddedBrowserAnalytics.sendError(
                reason = Sdk.SDKError.Reason.EMBEDDED_BROWSER_INVALID_LANDING_URL,
                ad = ad, tracker = tracker,
                message = "reason=${ErrorReason.describe(urlError)}",
            )
            EmbeddedBrowserAnalytics.reportFallback(ad, tracker, FALLBACK_INVALID_URL)
            return false
        }
        // Checked only after the URL passes, so a repeat click on a valid URL returns true without
        // an error, a fallback or any change to the session.
        if (BrowserSessionManager.browserActive) {
            Logger.i("EmbeddedBrowser", "browser already active, duplicate click consumed")
            return true
        }
        // Runs only for launches that pass validation and are not duplicates.
        EmbeddedBrowserAnalytics.reportInvalidStoreRule(policy, ad, tracker)
        // validateUrl returned 0 here, so landingUrl is non-null and non-empty; this only narrows
        // the type.
        val destination = checkNotNull(landingUrl)
        // Without an Activity context, previousOrientation falls back to
        // SCREEN_ORIENTATION_UNSPECIFIED.
        val request = BrowserRequest(
            landingUrl = destination,
            policy = policy,
            tracker = tracker,
            ad = ad,
            previousOrientation = (context as? Activity)?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            onOriginalClick = onOriginalClick,
        )

        // Session state is written before startActivity so it is already in place when the browser
        // starts; the catch block clears all three fields again.
        BrowserSessionManager.session = request
        BrowserSessionManager.browserActive = true
        BrowserSessionManager.ownerRef = owner?.let { WeakReference(it) }

        val intent = Intent(context, EmbeddedBrowserActivity::class.java)
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
        // context.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            Logger.i("EmbeddedBrowser", "[launch] embedded browser started url=${landingUrl.redactUrl()} hasIiUrl=${policy.iiUrl != null}")
            // Resets the session if the browser has not taken it over within 5 s. The start token keeps a later
            // launch from being reset by the timeout of an earlier one.
            val startToken = ++BrowserSessionManager.activeCount
            // The token is taken only after startActivity returns, so a failed start never
            // increments activeCount.
            BrowserSessionManager.mainHandler.postDelayed({
                if (startToken == BrowserSessionManager.activeCount && BrowserSessionManager.session != null) {
                    BrowserSessionManager.session = null
                    BrowserSessionManager.ownerRef = null
                    BrowserSessionManager.browserActive = false
                    Logger.e("EmbeddedBrowser", "embedded browser did not start within ${5_000}ms, state reset")
                }
            }, 5_000L)
        } catch (t: Throwable) {
            // The activity could not be started: roll back the session state and report the failure.
            BrowserSessionManager.session = null
            BrowserSessionManager.browserActive = false
            BrowserSessionManager.ownerRef = null
            Logger.e("EmbeddedBrowser", "embedded browser could not be presented: ${t::class.java.simpleName}")
            EmbeddedBrowserAnalytics.sendError(
                reason = Sdk.SDKError.Reason.EMBEDDED_BROWSER_PRESENTATION_FAILED,
                ad = ad, tracker = tracker,
                message = "reason=unavailable_context",
            )
            EmbeddedBrowserAnalytics.reportFallback(ad, tracker, FALLBACK_PRESENTATION_FAILED)
            return false
        }
        return true
    }

    companion object {
        const val FALLBACK_INVALID_URL = "invalid_landing_url"
        const val FALLBACK_PRESENTATION_FAILED = "presentation_failed"
    }
}
