/*
 * Writes one log line for each OkHttp call lifecycle event. Each instance holds a call number and
 * a start time, and every callback builds a short message and passes it to log. log adds the call
 * number and the elapsed time, then sends the line to Log.e for failures and responses with status
 * 400 or more, and to Log.v otherwise.
 */
package net.lormelix.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java.net.InetAddress;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Event listener for log on some events.
 */
public final class LoggingEventListener extends EventListener {
    public static final com.google.firebase.concurrent.g eventListenerFactory = new com.google.firebase.concurrent.g((byte) 26);
    /**
     * Printed zero-padded to at least four digits, so 7 becomes "0007"; larger numbers print in
     * full.
     */
    public final long callNumber;
    /**
     * Must be a System.nanoTime reading, because log subtracts it from that clock; a wall-clock
     * value would give meaningless elapsed times.
     */
    public final long startNanos;
    /**
     * Both values are stored as given, with no checks.
     */
    public LoggingEventListener(long callNumber, long startNanos) {
        this.callNumber = callNumber;
        this.startNanos = startNanos;
    }
    @Override
    public final void callStart(Call call) {
        log("callStart", false);
    }
    @Override
    public final void proxySelectStart(Call call, HttpUrl url) {
        log("proxySelectStart", false);
    }
    @Override
    public final void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
        log("proxySelectEnd, " + proxies, false);
    }
    @Override
    public final void dnsStart(Call call, String domainName) {
        log("dnsStart, " + domainName, false);
    }
    @Override
    public final void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        log("dnsEnd, " + domainName + ", " + inetAddressList, false);
    }
    @Override
    public final void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        log("connectStart, " + inetSocketAddress + ", " + proxy, false);
    }
    @Override
    public final void secureConnectStart(Call call) {
        log("secureConnectStart", false);
    }
    @Override
    public final void secureConnectEnd(Call call, Handshake handshake) {
        log("secureConnectEnd, " + handshake, false);
    }
    @Override
    public final void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        log("connectEnd, " + inetSocketAddress + ", " + proxy + ", " + protocol, false);
    }
    @Override
    public final void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // Connection failures pass true so they reach Log.e, like the other failure callbacks
        // below.
        log("connectFailed, " + inetSocketAddress + ", " + proxy + ", null, " + ioe, true);
    }
    @Override
    public final void connectionAcquired(Call call, Connection connection) {
        log("connectionAcquired, " + connection, false);
    }
    @Override
    public final void connectionReleased(Call call, Connection connection) {
        log("connectionReleased, " + connection, false);
    }
    @Override
    public final void requestHeadersStart(Call call) {
        log("requestHeadersStart", false);
    }
    @Override
    public final void requestHeadersEnd(Call call, Request request) {
        // %n puts the headers on the lines below the label, and strip trims the whitespace around
        // the result so no blank line is left after the last header.
        log(String.format(Locale.ENGLISH, "requestHeadersEnd %n%s", request.headers()).strip(), false);
    }
    @Override
    public final void requestBodyStart(Call call) {
        log("requestBodyStart", false);
    }
    @Override
    public final void requestBodyEnd(Call call, long byteCount) {
        // The byte count goes through SystemUtils.formatFileSize instead of being printed as a raw
        // number.
        log("requestBodyEnd, " + SystemUtils.formatFileSize(byteCount), false);
    }
    @Override
    public final void requestFailed(Call call, IOException ioe) {
        log("requestFailed, " + ioe, true);
    }
    @Override
    public final void responseHeadersStart(Call call) {
        log("responseHeadersStart", false);
    }
    @Override
    public final void responseHeadersEnd(Call call, Response response) {
        // Only responses whose status code is 400 or more are logged at error level.
        log("responseHeadersEnd, " + response, response.code() >= 400);
        // The full response headers are written only when AppBase.isDebuggable returns true, and
        // they always go to Log.v, even when the status line above went to Log.e.
        if(AppBase.isDebuggable())
            log(String.format(Locale.ENGLISH, "headers: %n%s", response.headers()).strip(), false);
    }
    @Override
    public final void responseBodyStart(Call call) {
        log("responseBodyStart", false);
    }
    @Override
    public final void responseBodyEnd(Call call, long byteCount) {
        log("responseBodyEnd, " + SystemUtils.formatFileSize(byteCount), false);
    }
    @Override
    public final void responseFailed(Call call, IOException ioe) {
        log("responseFailed, " + ioe, true);
    }
    @Override
    public final void callEnd(Call call) {
        log("callEnd", false);
    }
    @Override
    public final void callFailed(Call call, IOException ioe) {
        log("callFailed, " + ioe, true);
    }
    @Override
    public final void canceled(Call call) {
        // A cancellation passes false, so it goes to Log.v rather than Log.e.
        log("canceled", false);
    }
    @Override
    public final void satisfactionFailure(Call call, Response response) {
        // Only the event name is written; the cached response passed in is not logged.
        log("satisfactionFailure", false);
    }
    @Override
    public final void cacheHit(Call call, Response response) {
        log("cacheHit", false);
    }
    @Override
    public final void cacheMiss(Call call) {
        log("cacheMiss", false);
    }
    @Override
    public final void cacheConditionalHit(Call call, Response cachedResponse) {
        log("cacheConditionalHit", false);
    }
    @Override
    public final void retryDecision(Call call, IOException ioe, boolean res) {
        // The message carries the exception that triggered the decision and whether the call will
        // retry.
        log("retryDecision, " + ioe + ", retry: " + res, false);
    }
    @Override
    public final void followUpDecision(Call call, Response priorResponse, Request nextRequest) {
        log("followUpDecision", false);
    }
    /**
     * Elapsed time is nanoseconds since startNanos divided by 1000000.0 and rounded to one decimal
     * place; for example, call 12 with 2,500,000 ns elapsed gives "0012, 2.5 ms, callStart" plus a
     * line separator. Locale.ENGLISH keeps the decimal point a period on any device locale. Both
     * branches use the tag "Backend > Listener".
     */
    public final void log(String msg, boolean alwaysShow) {
        String logMessage = String.format(Locale.ENGLISH, "%04d, %.1f ms, %s%n", callNumber, (System.nanoTime() - startNanos) / 1000000.0, msg);
        if(alwaysShow)
            Log.e("Backend > Listener", logMessage);
        else
            Log.v("Backend > Listener", logMessage);
    }
}
