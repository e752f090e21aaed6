/*
 * Wraps one deferred task as a Runnable: the byte kind picks a branch of run(), and four Object
 * slots carry that branch's arguments, cast back to the types the branch expects. Most branches
 * forward the slots to a static method. A few work inline: kind 0 runs a block and reports its
 * outcome, kind 1 calls targets with a work spec id unless a database check returns true, kind 13
 * schedules a transport event and reports to a callback, and kind 14 writes session metadata
 * files.
 */
package androidx.work;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Trace;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.j3;
import androidx.work.impl.WorkDatabase;

import com.android.billingclient.api.ProductDetails;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.adview.AppLovinFullscreenAdViewObserver;
import com.applovin.impl.g1;
import com.applovin.impl.h2;
import com.applovin.impl.i2;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.impl.r2;
import com.applovin.impl.s1;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl;
import com.applovin.impl.sdk.utils.ImageViewUtils;
import com.applovin.impl.x2;
import com.applovin.sdk.AppLovinAd;
import com.google.firebase.crashlytics.internal.model.b2;
import com.vungle.ads.internal.u2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

import net.lormelix.billing.BillingManager;

import org.json.JSONObject;

public final class b0 implements Runnable {
    // Selects which task run() performs.
    public final byte a_3;

    /**
     * The String argument of the two String-taking constructors lands here; branches that take
     * text mostly read it from this slot.
     */
    public final Object b;

    public final Object c_2;

    public final Object d_2;

    public final Object e;

    /**
     * Fixes kind 0; the slots hold the section name, the block, the state to publish and the
     * completer.
     */
    public b0(i source, String sectionName, kotlin.jvm.functions.a block, androidx.lifecycle.h0 state, androidx.concurrent.futures.i completer) {
        this.a_3 = (byte) 0;
        this.b = sectionName;
        this.c_2 = block;
        this.d_2 = state;
        this.e = completer;
    }

    @Override
    public final void run() {
        switch (this.a_3) {
            case 0:
                String sectionName = (String) this.b;
                kotlin.jvm.functions.a block = (kotlin.jvm.functions.a) this.c_2;
                androidx.lifecycle.h0 state = (androidx.lifecycle.h0) this.d_2;
                androidx.concurrent.futures.i completer = (androidx.concurrent.futures.i) this.e;
                // Tracing is checked once and kept, so endSection in finally runs only if
                // beginSection did, keeping trace sections balanced.
                boolean tracing = b2.F();
                try {
                    if (tracing) {
                        Trace.beginSection(b2.R(sectionName));
                    }
                    try {
                        // On success the same i.b value is published to state and given to the
                        // completer; on failure the throwable is caught, wrapped in y for state
                        // and passed unchanged to the completer, not rethrown.
                        block.invoke();
                        z success = i.b;
                        state.j(success);
                        completer.a(success);
                        return;
                    } catch (Throwable throwable) {
                        state.j(new y(throwable));
                        completer.b(throwable);
                        return;
                    }
                } finally {
                    if (tracing) {
                        Trace.endSection();
                    }
                }
            case 1:
                WorkDatabase workDatabase = (WorkDatabase) this.b;
                androidx.work.impl.model.k spec = (androidx.work.impl.model.k) this.c_2;
                kotlin.collections.builders.c targets = (kotlin.collections.builders.c) this.d_2;
                androidx.appcompat.widget.y configuration = (androidx.appcompat.widget.y) this.e;
                androidx.work.impl.model.s dao = workDatabase.w();
                String id = spec.a;
                // Runs the dao query through h.f0 with the spec id; when it yields true the branch
                // stops before any target is called.
                Object result = com.google.android.gms.dynamite.h.f0(dao.a, true, false, new androidx.work.impl.model.b(id, (byte) 10));
                if (((Boolean) result).booleanValue()) {
                    return;
                }
                kotlin.collections.builders.a iterator = (kotlin.collections.builders.a) targets.listIterator(0);
                // Each target's b receives the spec id in list order, and only then is i.b handed
                // the configuration, the database and the full target list.
                while (iterator.hasNext()) {
                    ((androidx.work.impl.g) iterator.next()).b(spec.a);
                }
                androidx.work.impl.i.b(configuration, workDatabase, targets);
                return;
            case 2:
                // Cases 2 to 12 and 15 to 17 forward the slots unchanged to static methods; the
                // slot read for each argument must match the constructor that built the instance.
                g1.e((g1) this.b, (AppLovinNativeAdImpl) this.c_2, (Activity) this.d_2, (Uri) this.e);
                return;
            case 3:
                g1.f((g1) this.b, (com.applovin.impl.adview.a) this.c_2, (Activity) this.d_2, (Uri) this.e);
                return;
            case 4:
                i2.e((i2) this.c_2, (String) this.b, (h2) this.d_2, (JSONObject) this.e);
                return;
            case 5:
                com.applovin.impl.j.d((com.applovin.impl.j) this.c_2, (com.applovin.impl.j.b) this.d_2, (String) this.b, (String) this.e);
                return;
            case 6:
                MaxFullscreenAdImpl.u((MaxFullscreenAdImpl) this.b, (Activity) this.c_2, (Context) this.d_2, (com.applovin.impl.i) this.e);
                return;
            case 7:
                MaxFullscreenAdImpl.p((MaxFullscreenAdImpl) this.c_2, (String) this.b, (String) this.d_2, (Activity) this.e);
                return;
            case 8:
                r2.l((r2) this.b, (Activity) this.d_2, (AppLovinFullscreenAdViewObserver) this.e, (ViewGroup) this.c_2);
                return;
            case 9:
                s1.g((s1) this.c_2, (String) this.b, (String) this.d_2, (Throwable) this.e);
                return;
            case 10:
                com.applovin.impl.sdk.d.d((com.applovin.impl.sdk.d) this.b, (File) this.c_2, (com.applovin.impl.sdk.d.c) this.d_2, (com.applovin.impl.sdk.d.a) this.e);
                return;
            case 11:
                ImageViewUtils.d((String) this.b, (com.applovin.impl.sdk.l) this.c_2, (ImageView) this.d_2, (Uri) this.e);
                return;
            case 12:
                x2.t((AppLovinAdViewEventListener) this.b, (AppLovinAd) this.c_2, (AppLovinAdView) this.d_2, (AppLovinAdViewDisplayErrorCode) this.e);
                return;
            case 13:
                com.google.android.datatransport.runtime.scheduling.a scheduler = (com.google.android.datatransport.runtime.scheduling.a) this.b;
                com.google.android.datatransport.runtime.j transportContext = (com.google.android.datatransport.runtime.j) this.c_2;
                String backendName = transportContext.a;
                com.google.android.datatransport.i callback = (com.google.android.datatransport.i) this.d_2;
                com.google.android.datatransport.runtime.i event = (com.google.android.datatransport.runtime.i) this.e;
                Logger logger = com.google.android.datatransport.runtime.scheduling.a.f;
                try {
                    // Looks up the backend registered under the context's name; a missing one is
                    // logged and reported to the callback as IllegalArgumentException without
                    // scheduling anything.
                    com.google.android.datatransport.runtime.backends.f backend = scheduler.c.a(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.c(new IllegalArgumentException(message));
                        return;
                    } else {
                        // The backend transforms the event before a kind-4 n task carrying it is
                        // passed to scheduler.e.i; callback.c receives null on this path and the
                        // caught exception if any step throws.
                        event = ((com.google.android.datatransport.cct.c) backend).a(event);
                        scheduler.e.i(new n(scheduler, transportContext, event, (byte) 4));
                        callback.c(null);
                        return;
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.c(e);
                    return;
                }
            case 14:
                j3 metadataHolder = (j3) this.c_2;
                String sessionId = (String) this.b;
                Map map = (Map) this.d_2;
                List list = (List) this.e;
                com.google.firebase.crashlytics.internal.metadata.h store = (com.google.firebase.crashlytics.internal.metadata.h) metadataHolder.a;
                AtomicMarkableReference userIdRef = (AtomicMarkableReference) metadataHolder.g;
                // The user id is written only when the reference holds one; a serialization or
                // write error is logged and does not stop the custom key or rollout writes below.
                if (((String) userIdRef.getReference()) != null) {
                    String userId = (String) userIdRef.getReference();
                    File userDataFile = store.a.c(sessionId, "user-data");
                    BufferedWriter userWriter = null;
                    try {
                        JSONObject json = new com.google.firebase.crashlytics.internal.metadata.g();
                        json.put("userId", userId);
                        String serialized = json.toString();
                        userWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(userDataFile), com.google.firebase.crashlytics.internal.metadata.h.b));
                        userWriter.write(serialized);
                        userWriter.flush();
                    } catch (Exception e) {
                        Log.w("FirebaseCrashlytics", "Error serializing user metadata.", e);
                    } finally {
                        // g.b is given the writer whether or not it was opened, so it may receive
                        // null.
                        com.google.firebase.crashlytics.internal.common.g.b(userWriter, "Failed to close user metadata file.");
                    }
                }
                // Custom keys go through store.h only when the map has entries; an empty map
                // triggers no write.
                if (!map.isEmpty()) {
                    store.h(sessionId, map, false);
                }
                // Rollouts go to a separate "rollouts-state" file of the same session, serialized
                // by h.e.
                if (!list.isEmpty()) {
                    File rolloutsFile = store.a.c(sessionId, "rollouts-state");
                    if (list.isEmpty()) {
                        com.google.firebase.crashlytics.internal.metadata.h.g(rolloutsFile, "Rollout state is empty for session: " + sessionId);
                        return;
                    }
                    BufferedWriter rolloutsWriter = null;
                    try {
                        String rolloutsJson = com.google.firebase.crashlytics.internal.metadata.h.e(list);
                        rolloutsWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rolloutsFile), com.google.firebase.crashlytics.internal.metadata.h.b));
                        rolloutsWriter.write(rolloutsJson);
                        rolloutsWriter.flush();
                    } catch (Exception e) {
                        // A failed write is logged and h.f is then called on the rollouts file.
                        Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                        com.google.firebase.crashlytics.internal.metadata.h.f(rolloutsFile);
                    } finally {
                        com.google.firebase.crashlytics.internal.common.g.b(rolloutsWriter, "Failed to close rollouts state file.");
                    }
                }
                return;
            case 15:
                com.vungle.ads.internal.load.c.a((File) this.b, (com.vungle.ads.internal.load.c) this.c_2, (com.vungle.ads.internal.downloader.l) this.d_2, (com.vungle.ads.internal.load.i) this.e);
                return;
            case 16:
                com.vungle.ads.internal.load.c.a((com.vungle.ads.internal.downloader.l) this.b, (com.vungle.ads.internal.load.i) this.c_2, (com.vungle.ads.internal.load.c) this.d_2, (com.vungle.ads.internal.downloader.c) this.e);
                return;
            case 17:
                u2.a((u2) this.c_2, (Context) this.d_2, (String) this.b, (kotlin.f) this.e);
                return;
            // Any kind not listed above starts a billing purchase flow with the product details,
            // the text from b and the activity.
            default:
                BillingManager.doInitiatePurchaseFlow((BillingManager) this.c_2, (ProductDetails) this.d_2, (String) this.b, (Activity) this.e);
                return;
        }
    }

    /**
     * Stores the four arguments in b, c_2, d_2 and e, in that order.
     */
    public b0(Object first, Object second, Object third, Object fourth, byte kind) {
        this.a_3 = kind;
        this.b = first;
        this.c_2 = second;
        this.d_2 = third;
        this.e = fourth;
    }

    /**
     * Puts the String in b and the others in c_2, d_2 and e; the constructor below fills the same
     * slots and differs only in where the String sits in the argument list.
     */
    public b0(Object first, Object second, String text, Object third, byte kind) {
        this.a_3 = kind;
        this.c_2 = first;
        this.d_2 = second;
        this.b = text;
        this.e = third;
    }

    public b0(Object first, String text, Object second, Object third, byte kind) {
        this.a_3 = kind;
        this.c_2 = first;
        this.b = text;
        this.d_2 = second;
        this.e = third;
    }
}
