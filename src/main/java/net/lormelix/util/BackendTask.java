/*
 * Sends one POST to url and records the outcome in fields that handleResult reads afterwards.
 * call() runs sendRequest and onResult runs handleResult, so sendRequest must finish first.
 * sendRequest builds the body from headers, adds the extras pairs as HTTP headers and adds stored
 * cookies. It then executes the call synchronously. On success it parses the JSON reply into
 * responseBody or responseMap and copies Set-Cookie headers into the WebView CookieManager. Every
 * failure ends up in exception instead of propagating. handleResult updates FCM
 * backend-registration state when a callback is present.
 */
package net.lormelix.util;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lormelix.util.async.AbstractTask;
import net.lormelix.util.fcm.FCM;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class BackendTask extends AbstractTask {
    public final String url;
    public final String method;
    public final Map headers;
    /**
     * androidx Pair entries of two Strings, each added as a request header; null or empty adds
     * none.
     */
    public final ArrayList extras;
    /**
     * Always true with this constructor, so a success needs a String result.
     */
    public final boolean expectString;
    public final androidx.emoji2.text.RegistrationToken callback;
    public Response response;
    public Call call;
    public int responseCode;
    public String responseMessage;
    /**
     * Null means success; handleResult branches only on this field.
     */
    public Exception exception;
    public String responseBody;
    public Map responseMap;

    public BackendTask(String url, Map headers, ArrayList extras, androidx.emoji2.text.RegistrationToken callback) {
        super(null);
        this.url = url;
        this.method = "POST";
        this.headers = headers;
        this.extras = extras;
        this.callback = callback;
        expectString = true;
    }

    @Override
    public final void onResult(Object o) {
        Void result = (Void) o;
        handleResult();
    }

    public final Void sendRequest() {
        try {
            Request.Builder request = new Request.Builder();
            request.url(url);
            // The headers map becomes the request body, not HTTP headers; the actual HTTP headers
            // come from extras.
            request.method(method, Backend.createRequestBody(headers));
            if (extras != null && !extras.isEmpty())
                extras.forEach(p -> request.addHeader((String) ((androidx.core.util.Pair) p).first, (String) ((androidx.core.util.Pair) p).second));
            Backend.addCookies(request, url);
            OkHttpClient client = Backend.getClient();
            Call call = client.newCall(request.build());
            // Stored before execute, so the failure log and parseReceivedCookies can still show
            // the request if execute throws.
            this.call = call;
            Log.v("BackendTask", "call: " + (call != null ? call.request().toString() : null));
            Response response = call.execute();
            try {
                this.response = response;
                responseCode = response.code();
                // When the response is unsuccessful the body is not read; its message is kept as
                // responseMessage for the failure log.
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    // A body that is not a JSON object makes the JSONObject constructor throw,
                    // which the outer catch records. Any parse result other than a String or a
                    // Map, including null, records an exception and returns before cookies are
                    // stored.
                    Object obj = Backend.parseJsonResponse(new JSONObject(body));
                    if (obj instanceof String) {
                        responseBody = (String) obj;
                    } else if (obj instanceof Map) {
                        responseMap = (Map) obj;
                    } else {
                        exception = new Exception("BackendTask, Response JSON result is null or invalid");
                        response.close();
                        return null;
                    }
                    // Cookies are stored only for successful responses with a usable result.
                    parseReceivedCookies();
                    // With expectString, a Map result still counts as a failure because
                    // responseBody stays null.
                    if (expectString) {
                        if (responseBody == null) {
                            exception = new Exception("BackendTask, Response body string is null");
                        }
                    } else if (responseMap == null) {
                        exception = new Exception("BackendTask, Response body map is null");
                    }
                } else {
                    // OkHttp treats codes outside 200–299 as unsuccessful; the body is left
                    // unread.
                    exception = new IOException("BackendTask, Unsuccessful: " + response);
                    responseMessage = response.message();
                }
                response.close();
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Throwable th3) {
            Throwable th4 = th3;
            // Errors are wrapped so the Exception-typed field is non-null after any failure.
            exception = th4 instanceof Exception ? (Exception) th4 : new Exception(th4);
        }
        // Always returns null; the outcome lives only in the fields.
        return null;
    }

    @Override
    public final Object call() {
        return sendRequest();
    }

    /**
     * Handle response result.
     */
    public final void handleResult() {
        if (exception == null) {
            Log.v("BackendTask", "onPostExecute: backend response is OK, for: " + (call != null ? call.request().toString() : null));
            if (callback != null) {
                String response = responseBody;
                String logText = "sendRegistrationIdToBackend, onResponse backend: " + response;
                Log.v("FCM", logText);
                // Only the exact reply "REGISTERED" marks the token registered; any other string
                // resets the registration. The sending flag is cleared either way.
                if ("REGISTERED".equals(response)) {
                    FCM.markRegisteredInBackend(callback.token);
                } else {
                    FCM.resetBackendRegistration();
                }
                FCM.clearSendingFlag();
            }
        } else {
            Log.e("BackendTask", "onPostExecute, FAILURE, code: " + responseCode + ", errorMsg: " + responseMessage + ", " + exception.getClass().getSimpleName() + ": " + exception.getMessage() + ", for: " + (call != null ? call.request().toString() : null));
            if (callback != null) {
                Log.v("FCM", "sendRegistrationIdToBackend, onFailure, code: " + responseCode + ", msg: " + responseMessage + ", " + exception);
                FCM.resetBackendRegistration();
                FCM.clearSendingFlag();
            }
        }
        // Runs on both the success and failure paths.
        if (callback == null) {
            Log.w("BackendTask", "onPostExecute: callback is null, do nothing, for: " + (call != null ? call.request().toString() : null));
        }
    }

    /**
     * Parse cookies received with the response, and store them.
     */
    public final void parseReceivedCookies() {
        // Returns with no CookieManager call when there is no response or no Set-Cookie header.
        if (response == null || response.headers("Set-Cookie").isEmpty())
            return;
        // Scheme and authority of the request URL. If they cannot be derived, this stays null and
        // is still passed to setCookie.
        String urlBase = null;
        if (call != null) {
            URL urlObj = null;
            try {
                okhttp3.HttpUrl httpUrl = call.request().url();
                try {
                    urlObj = new URL(httpUrl.toString());
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            } catch (Exception e2) {
                Log.e("BackendTask", "getCallBaseUrl", e2);
            }
            if (urlObj != null)
                urlBase = urlObj.getProtocol() + "://" + urlObj.getAuthority();
        }
        CookieManager instance = CookieManager.getInstance();
        for (String cookieHeader : (List<String>) response.headers("Set-Cookie")) {
            List<HttpCookie> parsed = HttpCookie.parse(cookieHeader);
            if (!parsed.isEmpty()) {
                // Only the first cookie parsed from each header is kept.
                HttpCookie cookie = parsed.get(0);
                long maxAge = cookie.getMaxAge();
                String path = cookie.getPath();
                String domain = cookie.getDomain();
                String cookieStr = cookie.getName() + "=" + cookie.getValue();
                // A maxAge of -1 (no max-age) writes a cookie without expires. Otherwise maxAge is
                // turned into an absolute GMT date: 3600 gives now plus 3,600,000 ms, and 0 gives
                // an expiry of now.
                if (maxAge > -1)
                    cookieStr = cookieStr + "; expires=" + TimeUtils.getDateFormatCache().format(System.currentTimeMillis() + (maxAge * 1000), "EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH, TimeUtils.gmtZone);
                if (path != null)
                    cookieStr = cookieStr + "; path=" + path;
                if (domain != null)
                    cookieStr = cookieStr + "; domain=" + domain;
                Log.v("BackendTask", "parseReceivedCookies, cookie to set in manager: " + cookie.getName());
                instance.setCookie(urlBase, cookieStr);
            }
        }
        // Persists the cookies set above to storage.
        instance.flush();
    }

}
