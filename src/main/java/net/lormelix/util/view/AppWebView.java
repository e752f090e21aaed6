/*
 * WebView subclass with fixed settings applied from every constructor, its own pair of clients,
 * and logging of loads and JavaScript runs. init() builds a view tag once and passes it to
 * AppWebViewClient, while AppWebChromeClient gets the view itself and reads the tag through
 * getViewTag. The web view client reports finished pages back through onPageFinished and checks
 * isOverrideUrlDisabled to decide whether http links open externally. Touch handling keeps the
 * parent from taking gestures until horizontal scrolling reaches an edge.
 */
package net.lormelix.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

/**
 * Just a WebView with some additional options.
 */
@SuppressWarnings({"JavadocDeclaration", "unused"})
public class AppWebView extends WebView {
    private static final String TAG = "AppWebView";
    // Shared by all instances, so each js() call gets a distinct run number that pairs its log
    // line with its result line.
    private static final AtomicInteger nextSerialNumber = new AtomicInteger();
    private String viewTag;                             //view description, for logging purposes
    private boolean overrideUrlDisabled;                //set to true if WebView content must not open other urls externally
    // Set when the client reports a finished page; nothing in this class resets it, so it stays
    // true across later loads.
    private boolean pageFinished;
    private OnPageFinishedListener onPageFinishedListener;
    private OnWebContentScrollListener onWebContentScrollListener;
    protected boolean isReady;

    public AppWebView(Context context) {
        super(context);
        init();
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Fully transparent background, so whatever lies behind the view shows around the page
        // content.
        setBackgroundColor(0x00000000);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSettings = getSettings();
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Remote inspection is turned on only in debuggable builds; the setting is static and
        // applies to every WebView in the process.
        if(AppBase.debuggable)
            WebView.setWebContentsDebuggingEnabled(true); //Chrome: chrome://inspect/#devices

        // The tag must exist before the clients are created, because AppWebViewClient copies it at
        // construction.
        viewTag = SystemUtils.describeView(this);

        setWebViewClient(new AppWebViewClient(viewTag));
        setWebChromeClient(new AppWebChromeClient(this));

        requestFocus(FOCUS_DOWN);
    }

    public static String webResourceRequestToStr(WebResourceRequest request) {
        if(request == null)
            return "Request: null";
        return String.format("Request: [%s %s, isMainFrame: %b, isRedirect: %b]", request.getMethod(), request.getUrl(), request.isForMainFrame(), request.isRedirect());
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The parent may intercept touches again only when horizontal scrolling is clamped at an
        // edge; otherwise the web content keeps the gesture.
        getParent().requestDisallowInterceptTouchEvent(!clampedX);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims each gesture as it starts; onOverScrolled releases it once the content hits a
        // horizontal edge.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
    }

    public void setOnWebContentScrollListener(OnWebContentScrollListener onWebContentScrollListener) {
    }

    /**
     * Run JS on page.
     */
    public void js(String js) {
        // The run number is taken atomically, e.g. the first call logs JS(0) and then JS(0)
        // result.
        final String iitStr = "JS(" + nextSerialNumber.getAndIncrement() + ")";
        Log.v(TAG, iitStr + ": " + js + ", " + viewTag);
        // The callback receives the script's result as a JSON string and only logs it.
        evaluateJavascript(js, s -> Log.v(TAG, iitStr + " result: " + s));
    }

    public boolean isReady() {
        return isReady;
    }

    // Static accessor that takes the view; a null argument throws NullPointerException.
    public static String getViewTag(AppWebView appWebView) {
        return appWebView.viewTag;
    }

    public boolean isOverrideUrlDisabled() {
        return overrideUrlDisabled;
    }

    /**
     * Set to true to stop URL override in same webview.
     */
    public void setDisableOverrideUrl(boolean overrideUrlDisabled) {
        // AppWebViewClient checks this on each navigation; when true, http links load in this view
        // instead of opening externally.
        this.overrideUrlDisabled = overrideUrlDisabled;
    }

    /**
     * Called by the web view client when the page finished loading.
     */
    public void onPageFinished(AppWebView webView, String url) {
        pageFinished = true;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    @Override
    public void loadDataWithBaseURL(@Nullable String baseUrl, @NonNull String data, @Nullable String mimeType, @Nullable String encoding, @Nullable String historyUrl) {
        Log.v(TAG, "loadDataWithBaseURL, mimeType: " + mimeType + ", encoding: " + encoding + ", data length: " + data.length() + ", " +  viewTag);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        Log.v(TAG, "loadUrl: " + url + ", " + viewTag);
        super.loadUrl(url);
    }

    /**
     * Default WebView onTouchEvent implementation.
     */
    public boolean onTouchEventOriginal(MotionEvent event) {
        // Skips any onTouchEvent override in this class or a subclass and runs plain WebView
        // handling.
        return super.onTouchEvent(event);
    }
}
