/*
 * Decides where each navigation from an AppWebView goes and swaps failed pages for a bundled 404
 * page. Links meant for other apps always leave through openUrlExternally. Root-relative paths are
 * first resolved against the current page's origin, and http links open externally unless the view
 * has overriding disabled. Each URL whose page load starts is recorded in loadedUrls, and both
 * error callbacks check that list, so only failures of recorded URLs bring up the 404 page.
 */
package net.lormelix.util.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * AppWebView client, handles callbacks.
 */
@SuppressWarnings("JavadocDeclaration")
public final class AppWebViewClient extends WebViewClient {
    public final String viewTag;
    /**
     * Cached urls, helper for error 404.
     */
    public final ArrayList<String> loadedUrls;

    public AppWebViewClient(String viewTag) {
        super();
        loadedUrls = new ArrayList<>();
        this.viewTag = viewTag;
    }

    /**
     * Open url externally.
     */
    public static void openUrlExternally(String url) {
        // Builds an intent for the url and starts it. An empty url, a parse error or a failed
        // start is logged and does not throw; a failed start also shows a toast.
        Intent intent = null;
        if(url.isEmpty()) {
            Log.e("AppWebClient", "getOpenIntentForUrl, bad url: " + url);
        } else {
            try {
                if(url.startsWith("intent://")) {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    restrictToBrowsable(intent);
                    Log.v("AppWebClient", "getOpenIntentForUrl, scheme: intent, detected: " + intent);
                    if(intent != null && intent.getExtras() != null)
                        Log.dumpBundle("AppWebClient", intent.getExtras());
                } else if(url.startsWith("android-app://")) {
                    intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                    restrictToBrowsable(intent);
                    Log.v("AppWebClient", "getOpenIntentForUrl, scheme: android-app, detected: " + intent);
                    if(intent != null && intent.getExtras() != null)
                        Log.dumpBundle("AppWebClient", intent.getExtras());
                } else {
                    //http/https/mail/tel
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            } catch(Exception e) {
                Log.exceptionLogAndSendToCrashService("AppWebClient", "getOpenIntentForUrl, url: " + url, e);
            }
        }

        if(intent == null)
            return;
        // The flag lets the start succeed when AppBase.instance is not an Activity context, which
        // would otherwise reject it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppBase.instance.startActivity(intent);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService("AppWebClient", "doOpenIntentForUrl", e);
            Toast.makeText(AppBase.instance, "¯\\_(ツ)_/¯", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Limit an intent parsed from a web url to browsable activities resolved by the system.
     */
    private static void restrictToBrowsable(Intent intent) {
        if(intent == null)
            return;
        // The browsable category plus a cleared component and selector make the system resolve the
        // intent itself, picking only activities that accept browsable intents, so a web link
        // cannot name an exact target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Forwards to the view so AppWebView can mark its page finished; plain WebViews are
        // skipped.
        if(view instanceof AppWebView)
            ((AppWebView)view).onPageFinished((AppWebView)view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Each URL is stored once, and the list only grows for the lifetime of this client.
        if(!loadedUrls.contains(url))
            loadedUrls.add(url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if(AppBase.debuggable)
            Log.v("AppWebClient", "onLoadResource, url: " + url + ", " + viewTag);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e("AppWebClient", "onReceivedError: " + AppWebView.webResourceRequestToStr(request) + ", code: " + error.getErrorCode() + ", desc: " + error.getDescription() + ", " + viewTag);
        // Network-level failures pass WebView's negative ERROR_ codes as the status, so connection
        // errors also run the 404 check.
        load404IfNeeded(view, String.valueOf(request.getUrl()), error.getErrorCode());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.e("AppWebClient", "onReceivedHttpError: " + AppWebView.webResourceRequestToStr(request) + ", status code: " + errorResponse.getStatusCode() + ", reason: " + errorResponse.getReasonPhrase() + ", " + viewTag);
        // HTTP failures pass the response status, e.g. 404 or 500; any status that reaches here
        // runs the check.
        load404IfNeeded(view, String.valueOf(request.getUrl()), errorResponse.getStatusCode());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = String.valueOf(request.getUrl());
        // mailto, tel, intent and android-app links always go to other apps, even when overriding
        // is disabled.
        if(url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("intent://") || url.startsWith("android-app://")) {
            //anything to another apps
            Log.v("AppWebClient", "shouldOverrideUrlLoading, specific: " + url + ", fallback to external, " + viewTag);
            openUrlExternally(url);
            return true;
        } else if(url.startsWith("/") && !url.startsWith("//")) {
            Log.v("AppWebClient", "shouldOverrideUrlLoading, relative: " + url + ", " + viewTag);
            String baseUrl = null;
            String pageUrl = view.getUrl(); //page url, where we are
            if(!TextUtils.isEmpty(pageUrl)) {
                try {
                    URL parsed = new URL(pageUrl);
                    baseUrl = parsed.getProtocol() + "://" + parsed.getAuthority();
                } catch (Exception e) {
                    Log.e("AppWebClient", "getBaseUrl", e);
                }
            }
            if(!TextUtils.isEmpty(baseUrl)) {
                if(!baseUrl.startsWith("file://")) { //skip for file base
                    url = baseUrl + url;
                    Log.v("AppWebClient", "shouldOverrideUrlLoading, add baseUrl, result: " + url + ", " + viewTag);
                }
            }
        }

        //start or disallow override url
        if(((AppWebView)view).isOverrideUrlDisabled()) {
            Log.v("AppWebClient", "shouldOverrideUrlLoading: " + url + ", isOverrideUrlDisabled, " + viewTag);
            // False lets this view load the url itself, so http links stay inside when overriding
            // is disabled.
            return false;
        }
        // A relative path with no usable origin, such as /c, matches nothing here and is left to
        // the WebView.
        if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//")) {
            //standard http
            Log.v("AppWebClient", "shouldOverrideUrlLoading, standard http: " + url + ", fallback to external, " +  viewTag);
            openUrlExternally(url);
            return true;
        }
        //other urls, let the WebView handle them
        return false;
    }

    /**
     * Load 404.html if the failed url is one of the loaded page urls.
     */
    public final void load404IfNeeded(WebView view, String url, int statusCode) {
        // The 404 page itself is excluded, so a failure while loading it cannot start it again and
        // again.
        if(view != null && loadedUrls.contains(url) && !"file:///android_asset/404.html".equals(url)) {
            Log.e("AppWebClient", "load404IfNeeded, url: " + url + " has error: " + statusCode + ", load 404");
            view.stopLoading();
            view.loadUrl("file:///android_asset/404.html");
        }
    }
}
