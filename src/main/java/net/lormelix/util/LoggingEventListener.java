package net.lormelix.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.h0;
import okhttp3.r0;

/**
 * Event listener for log on some events.
 */
public final class LoggingEventListener extends okhttp3.v {
    public static final com.google.firebase.concurrent.g executor = new com.google.firebase.concurrent.g((byte) 26);
    /**
     * Zero-padded to four digits in each log line, so lines from calls running at the same time
     * can be told apart.
     */
    public final long callNumber;
    /**
     * Elapsed times are measured from this value, not from the first event, so every line shows
     * the time since this reference.
     */
    public final long startNanos;
    public LoggingEventListener(long callNumber, long startNanos) {
        this.callNumber = callNumber;
        this.startNanos = startNanos;
    }
    @Override
    public final void f(okhttp3.internal.connection.m call) {
        log("callStart", false);
    }
    @Override
    public final void q(okhttp3.j call, okhttp3.y url) {
        log("proxySelectStart", false);
    }
    @Override
    public final void p(okhttp3.j call, okhttp3.y url, List proxies) {
        log("proxySelectEnd, " + proxies, false);
    }
    @Override
    public final void n(okhttp3.internal.connection.m call, String domainName) {
        log("dnsStart, " + domainName, false);
    }
    @Override
    public final void m(okhttp3.internal.connection.m call, String domainName, ArrayList inetAddressList) {
        log("dnsEnd, " + domainName + ", " + inetAddressList, false);
    }
    @Override
    public final void j(okhttp3.j call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        log("connectStart, " + inetSocketAddress + ", " + proxy, false);
    }
    @Override
    public final void E(okhttp3.j call) {
        log("secureConnectStart", false);
    }
    @Override
    public final void D(okhttp3.j call, okhttp3.w handshake) {
        log("secureConnectEnd, " + handshake, false);
    }
    @Override
    public final void h(okhttp3.j call, InetSocketAddress inetSocketAddress, Proxy proxy, h0 protocol) {
        log("connectEnd, " + inetSocketAddress + ", " + proxy + ", " + protocol, false);
    }
    @Override
    public final void i(okhttp3.j call, InetSocketAddress inetSocketAddress, Proxy proxy, IOException ioe) {
        // Failures are passed with alwaysShow true, so they reach the error level even when
        // verbose logging is hidden.
        log("connectFailed, " + inetSocketAddress + ", " + proxy + ", null, " + ioe, true);
    }
    @Override
    public final void k(okhttp3.j call, okhttp3.internal.connection.n connection) {
        log("connectionAcquired, " + connection, false);
    }
    @Override
    public final void l(okhttp3.j call, okhttp3.internal.connection.n connection) {
        log("connectionReleased, " + connection, false);
    }
    @Override
    public final void v(okhttp3.j call) {
        log("requestHeadersStart", false);
    }
    @Override
    public final void u(okhttp3.j call, androidx.appcompat.widget.y request) {
        // The format puts the headers on their own lines. strip() drops the trailing line break,
        // while the break after the label stays.
        log(String.format(Locale.ENGLISH, "requestHeadersEnd %n%s", (okhttp3.x) request.d_2).strip(), false);
    }
    @Override
    public final void s(okhttp3.j call) {
        log("requestBodyStart", false);
    }
    @Override
    public final void r(okhttp3.j call, long byteCount) {
        log("requestBodyEnd, " + AppUtils.formatBytes(byteCount), false);
    }
    @Override
    public final void t(okhttp3.j call, IOException ioe) {
        log("requestFailed, " + ioe, true);
    }
    @Override
    public final void A(okhttp3.j call) {
        log("responseHeadersStart", false);
    }
    @Override
    public final void z(okhttp3.j call, r0 response) {
        // Only responses whose response.d is 400 or more are logged at error level.
        log("responseHeadersEnd, " + response, response.d >= 400);
        // Full header dumps are limited to debug builds.
        if(BuildConfig.DEBUG)
            log(String.format(Locale.ENGLISH, "headers: %n%s", response.f).strip(), false);
    }
    @Override
    public final void x(okhttp3.j call) {
        log("responseBodyStart", false);
    }
    @Override
    public final void w(okhttp3.j call, long byteCount) {
        log("responseBodyEnd, " + AppUtils.formatBytes(byteCount), false);
    }
    @Override
    public final void y(okhttp3.j call, IOException ioe) {
        log("responseFailed, " + ioe, true);
    }
    @Override
    public final void d(okhttp3.internal.connection.m call) {
        log("callEnd", false);
    }
    @Override
    public final void e(okhttp3.internal.connection.m call, IOException ioe) {
        log("callFailed, " + ioe, true);
    }
    @Override
    public final void g(okhttp3.internal.connection.m call) {
        log("canceled", false);
    }
    @Override
    public final void C(okhttp3.internal.connection.m call, r0 response) {
        log("satisfactionFailure", false);
    }
    @Override
    public final void b(okhttp3.internal.connection.m call, r0 response) {
        log("cacheHit", false);
    }
    @Override
    public final void c(okhttp3.internal.connection.m call) {
        log("cacheMiss", false);
    }
    @Override
    public final void a(okhttp3.internal.connection.m call, r0 cachedResponse) {
        log("cacheConditionalHit", false);
    }
    @Override
    public final void B(okhttp3.j call, IOException ioe, boolean res) {
        // A retry decision is logged verbosely even when it follows an IOException.
        log("retryDecision, " + ioe + ", retry: " + res, false);
    }
    @Override
    public final void o(okhttp3.j call, r0 priorResponse) {
        log("followUpDecision", false);
    }
    public final void log(String msg, boolean alwaysShow) {
        // Nanoseconds are turned into milliseconds with one decimal. For call 7 after 12,345,678
        // ns this gives "0007, 12.3 ms, callStart" followed by a line break.
        String logMessage = String.format(Locale.ENGLISH, "%04d, %.1f ms, %s%n", callNumber, (System.nanoTime() - startNanos) / 1000000.0, msg);
        if(alwaysShow)
            Log.e("Backend > Listener", logMessage);
        else
            Log.v("Backend > Listener", logMessage);
    }
}
