/*
 * Logs each stage of an HTTP call. Each overridden callback builds a short event label, sometimes
 * with the address, proxy, exception, connection or byte count it receives, and passes it to log.
 * log prefixes the call number and the milliseconds elapsed since startNanos. The failure
 * callbacks log at error level, as does responseHeadersEnd when response.d_2 is 400 or more;
 * everything else logs at verbose level. The two header callbacks format their object as
 * multi-line text and trim the whitespace around it before logging. Response headers are dumped
 * only when AppBase.debuggable is set.
 */
package net.lormelix.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.i0;
import okhttp3.s0;

public final class BackendListener extends okhttp3.v {
    public static final com.google.firebase.concurrent.g ID_FACTORY = new com.google.firebase.concurrent.g((byte) 26);

    /**
     * Printed zero-padded to four digits at the start of every log line, so 7 prints as 0007;
     * values above 9999 print in full.
     */
    public final long callId;
    /**
     * A System.nanoTime() reading that log subtracts from the current reading, so each line shows
     * time since this point, not wall-clock time.
     */
    public final long startNanos;

    public BackendListener(long callId, long startNanos) {
        this.callId = callId;
        this.startNanos = startNanos;
    }

    @Override
    public final void A(okhttp3.j call) {
        log("responseHeadersStart", false);
    }

    @Override
    public final void B(okhttp3.j call, IOException ioe, boolean willRetry) {
        log("retryDecision, " + ioe + ", retry: " + willRetry, false);
    }

    @Override
    public final void C(okhttp3.internal.connection.m call, s0 response) {
        log("satisfactionFailure", false);
    }

    @Override
    public final void D(okhttp3.j call, okhttp3.w handshake) {
        log("secureConnectEnd, " + handshake, false);
    }

    @Override
    public final void E(okhttp3.j call) {
        log("secureConnectStart", false);
    }

    /**
     * Shows the log entry.
     *
     * @param what   What to show.
     * @param isFail Mark as failed?
     */
    public final void log(String what, boolean isFail) {
        // Example: callId 12 and 2,345,678 ns elapsed give "0012, 2.3 ms, callStart" plus a line
        // separator. Locale.ENGLISH keeps the decimal point independent of the device locale.
        String text = String.format(Locale.ENGLISH, "%04d, %.1f ms, %s%n", callId, (System.nanoTime() - startNanos) / 1e6d, what);
        if (isFail)
            Log.e("BackendListener", text);
        else
            Log.v("BackendListener", text);
    }

    @Override
    public final void a(okhttp3.internal.connection.m call, s0 cachedResponse) {
        log("cacheConditionalHit", false);
    }

    @Override
    public final void b(okhttp3.internal.connection.m call, s0 response) {
        log("cacheHit", false);
    }

    @Override
    public final void c(okhttp3.internal.connection.m call) {
        log("cacheMiss", false);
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
    public final void f(okhttp3.internal.connection.m call) {
        log("callStart", false);
    }

    @Override
    public final void g(okhttp3.internal.connection.m call) {
        log("canceled", false);
    }

    @Override
    public final void h(okhttp3.j call, InetSocketAddress inetSocketAddress, Proxy proxy, i0 protocol) {
        log("connectEnd, " + inetSocketAddress + ", " + proxy + ", " + protocol, false);
    }

    @Override
    public final void i(okhttp3.j call, InetSocketAddress inetSocketAddress, Proxy proxy, IOException ioe) {
        // The literal "null" fills the slot where connectEnd prints the protocol, so both lines
        // have the same field layout.
        log("connectFailed, " + inetSocketAddress + ", " + proxy + ", null, " + ioe, true);
    }

    @Override
    public final void j(okhttp3.j call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        log("connectStart, " + inetSocketAddress + ", " + proxy, false);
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
    public final void m(okhttp3.internal.connection.m call, String domainName, ArrayList inetAddressList) {
        log("dnsEnd, " + domainName + ", " + inetAddressList, false);
    }

    @Override
    public final void n(okhttp3.internal.connection.m call, String domainName) {
        log("dnsStart, " + domainName, false);
    }

    @Override
    public final void o(okhttp3.j call, s0 response) {
        log("followUpDecision", false);
    }

    @Override
    public final void p(okhttp3.j call, okhttp3.z url, List proxies) {
        log("proxySelectEnd, " + proxies, false);
    }

    @Override
    public final void q(okhttp3.j call, okhttp3.z url) {
        log("proxySelectStart", false);
    }

    @Override
    public final void r(okhttp3.j call, long byteCount) {
        log("requestBodyEnd, " + TextUtil.formatFileSize(byteCount), false);
    }

    @Override
    public final void s(okhttp3.j call) {
        log("requestBodyStart", false);
    }

    @Override
    public final void t(okhttp3.j call, IOException ioe) {
        log("requestFailed, " + ioe, true);
    }

    @Override
    public final void u(okhttp3.j call, androidx.appcompat.widget.y request) {
        // %n puts the formatted value on its own line. The trim below removes surrounding
        // whitespace, such as a trailing line break, so the entry does not end in a blank line
        // (log already appends %n).
        String text = String.format(Locale.ENGLISH, "requestHeadersEnd %n%s", (okhttp3.x) request.d_2);
        // trim leading and trailing whitespace, by code points
        int end = text.length();
        int start;
        int codePointAt;
        // Steps by Character.charCount so a surrogate pair is tested and skipped as one code
        // point. Example: "  ab \n" gives start 2.
        for (start = 0; start < end; start += Character.charCount(codePointAt)) {
            codePointAt = text.codePointAt(start);
            if (!Character.isWhitespace(codePointAt))
                break;
        }
        int codePointBefore;
        // Walks back from the end but never past start, so an all-whitespace string yields an
        // empty substring. For "  ab \n", end stops at 4 and "ab" is logged.
        for (; end > start; end -= Character.charCount(codePointBefore)) {
            codePointBefore = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePointBefore))
                break;
        }
        log(text.substring(start, end), false);
    }

    @Override
    public final void v(okhttp3.j call) {
        log("requestHeadersStart", false);
    }

    @Override
    public final void w(okhttp3.j call, long byteCount) {
        log("responseBodyEnd, " + TextUtil.formatFileSize(byteCount), false);
    }

    @Override
    public final void x(okhttp3.j call) {
        log("responseBodyStart", false);
    }

    @Override
    public final void y(okhttp3.j call, IOException ioe) {
        log("responseFailed, " + ioe, true);
    }

    @Override
    public final void z(okhttp3.j call, s0 response) {
        // Error level when d_2 is 400 or more, so 404 logs as an error and 302 as verbose.
        log("responseHeadersEnd, " + response, response.d_2 >= 400);
        // This summary line is always logged; the header dump after it is skipped unless
        // debuggable.
        if (!AppBase.debuggable)
            return;
        String text = String.format(Locale.ENGLISH, "headers: %n%s", response.f);
        // trim leading and trailing whitespace, by code points
        int end = text.length();
        int start;
        int codePointAt;
        for (start = 0; start < end; start += Character.charCount(codePointAt)) {
            codePointAt = text.codePointAt(start);
            if (!Character.isWhitespace(codePointAt))
                break;
        }
        int codePointBefore;
        for (; end > start; end -= Character.charCount(codePointBefore)) {
            codePointBefore = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePointBefore))
                break;
        }
        log(text.substring(start, end), false);
    }

}
