/*
 * Holds process-wide embedded-browser state and runs browser launches on the main thread.
 * tryOpenInBrowser wraps its arguments in an EmbeddedBrowserLaunchAction, and runOnMainThread runs
 * it directly when already on the main thread. Otherwise it posts a FutureTask to the UI thread
 * and blocks the caller until the result arrives. The static fields are shared by all callers
 * without locking, and only browserActive is volatile. setActivity and clearActivity register and
 * drop the current browser activity, and clearActivity also resets ownerRef and browserActive.
 */
package com.vungle.ads.internal.embeddedbrowser;

import android.content.Context;
import android.os.Handler;
import com.vungle.ads.internal.util.AdTracker;
import com.vungle.ads.internal.util.ThreadUtil;
import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.FutureTask;

public final class BrowserSessionManager {
    public static BrowserRequest session;
    /**
     * Weak references let the browser activity and its owner be garbage-collected even if
     * clearActivity is never called.
     */
    public static WeakReference activityRef;
    public static WeakReference ownerRef;
    public static int sessionCounter;
    /**
     * Volatile, so a click handled on another thread sees a fresh value; ClickFlow reads it
     * through isBrowserActive to swallow repeat clicks.
     */
    public static volatile boolean browserActive;
    public static final BrowserSessionManager INSTANCE = new BrowserSessionManager();
    public static final Lazy mainHandler = kotlin.a.d(MainThreadHandlerProvider.instance);

    public static final Handler getMainHandler() {
        return (Handler) mainHandler.getValue();
    }

    // Runs the action on the main thread and waits for its result.
    public static Object runOnMainThread(EmbeddedBrowserLaunchAction action) {
        try {
            if (ThreadUtil.isMainThread()) {
                return ((Function0) action).invoke();
            }
            // The caller blocks until the main thread runs the task, so this path must not be
            // taken from the main thread itself; the isMainThread check above guarantees that.
            FutureTask<Object> task = new FutureTask<>(() -> ((Function0) action).invoke());
            ThreadUtil.runOnUiThread(new FutureTaskRunner(task));
            // On this path an exception thrown by the action arrives wrapped in an
            // ExecutionException, not as the original throwable.
            return task.get();
        } catch (Throwable e) {
            // rethrowUnchecked throws the caught throwable unchanged, checked or not, so the
            // method needs no throws clause.
            throw rethrowUnchecked(e);
        }
    }

    public static final Object invokeBlock(Function0 block) {
        return block.invoke();
    }

    public final boolean tryOpenInBrowser(Context context, EmbeddedBrowserPolicy policy, AdData mediaResponse, AdTracker adTracker, Object object, String url, Function0 onOpened) {
        // The launch action's result is cast to Boolean, so the action must return a non-null
        // Boolean or unboxing fails.
        return (Boolean) runOnMainThread(new EmbeddedBrowserLaunchAction(context, policy, mediaResponse, adTracker, object, url, onOpened));
    }

    public final void postOnMain(Object obj) {
        ThreadUtil.runOnUiThread(new AdReleaseAction(obj));
    }

    public final void postOnMainLater(Object obj) {
        ThreadUtil.runOnUiThread(new ActivityDismissAction(obj));
    }

    public static void setActivity(EmbeddedBrowserActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static void clearActivity(EmbeddedBrowserActivity activity) {
        Reference ref = activityRef;
        // The state is cleared only if the registered activity is this one, so an old instance
        // finishing late cannot wipe a newer session.
        if ((ref != null ? (EmbeddedBrowserActivity) ref.get() : null) == activity) {
            activityRef = null;
            ownerRef = null;
            browserActive = false;
        }
    }

    /**
     * Generic erasure lets a checked throwable pass as T; the declared RuntimeException return
     * type lets callers write "throw rethrowUnchecked(e)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final boolean isBrowserActive() {
        return browserActive;
    }

    /**
     * One-shot hand-off: the stored request is returned and cleared, so a second call returns
     * null.
     */
    public static BrowserRequest takeSession() {
        BrowserRequest current = session;
        session = null;
        return current;
    }
}
