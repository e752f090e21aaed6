/*
 * Shows JavaScript alert and confirm calls from an AppWebView as Material dialogs and writes page
 * console output to the app log by level. Each dialog button gets a JsResultClickListener whose
 * code decides whether the page's JsResult is confirmed or cancelled. The owning view's tag, read
 * through AppWebView.getViewTag, is appended to every log line.
 */
package net.lormelix.util.view;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.lormelix.notiarch.R;
import net.lormelix.util.Log;

/**
 * AppWebView chrome client, handles callbacks.
 */
@SuppressWarnings("JavadocDeclaration")
public final class AppWebChromeClient extends WebChromeClient {
    private static final String LT = "AppWebView > AppWebChromeClient";
    public final AppWebView webView;
    public AppWebChromeClient(AppWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Log.v(LT, "onJsAlert: " + message + ", " + AppWebView.getViewTag(webView));
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(view.getContext());
        builder.setMessage(message);
        // Code 0 makes the OK button confirm the alert's result.
        builder.setPositiveButton(R.string.ok, new JsResultClickListener(result, (byte) 0));
        // Not cancelable, so the dialog ends only through a button, and each button's listener
        // completes the JsResult the page waits on.
        builder.setCancelable(false);
        builder.show();
        // True tells WebView this dialog handles the alert, so it shows none of its own.
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        String msg = cm.message();
        String logMsg = msg + ", source: " + cm.sourceId() + ":" + cm.lineNumber() + ", " + AppWebView.getViewTag(webView);
        switch (cm.messageLevel()) {
            case ERROR:
                Log.e(LT, "onConsoleMessage [ERROR]: " + logMsg);
                break;
            case WARNING:
                Log.w(LT, "onConsoleMessage [WARN]: " + logMsg);
                break;
            case DEBUG:
                Log.d(LT, "onConsoleMessage [DEBUG]: " + logMsg);
                break;
            case LOG:
            case TIP:
                // LOG and TIP messages are logged verbosely without source file and line.
                Log.v(LT, "onConsoleMessage: " + msg + ", " + AppWebView.getViewTag(webView));
                break;
        }
        // True marks every message as handled, so WebView does not log it again.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Log.v(LT, "onJsConfirm: " + message + ", " + AppWebView.getViewTag(webView));
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(view.getContext());
        builder.setMessage(message);
        // Yes (1) confirms and No (2) cancels, so the page's confirm() returns true or false.
        builder.setPositiveButton(R.string.yes, new JsResultClickListener(result, (byte) 1));
        builder.setNegativeButton(R.string.no, new JsResultClickListener(result, (byte) 2));
        builder.setCancelable(false);
        builder.show();
        return true;
    }
}
