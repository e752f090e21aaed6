/*
 * Holds many unrelated callback roles in one class, chosen by the byte in kindO, while object0
 * holds the object that the chosen role reads and writes. The constructors set the kind and the
 * target, and a few of them build the target themselves: kind 2 builds a main-looper Handler and
 * kind 28 builds a map that intern uses. Each interface method casts object0 to the exact type it
 * expects. A method called on an instance built for another role therefore fails with
 * ClassCastException. The only state is these two fields, so nothing needs to be called in any set
 * order after construction.
 */
package androidx.sqlite.db.framework

import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import androidx.appcompat.view.menu.l
import androidx.appcompat.widget.m2
import androidx.appcompat.widget.s0
import androidx.core.view.a0
import androidx.core.view.accessibility.p
import androidx.recyclerview.widget.e0
import androidx.work.g0

import com.google.android.gms.common.internal.m
import com.google.android.gms.common.internal.q
import com.google.android.gms.internal.measurement.p4
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.android.gms.measurement.internal.a2
import com.google.android.gms.measurement.internal.c2
import com.google.android.gms.measurement.internal.d0
import com.google.android.gms.measurement.internal.e1
import com.google.android.gms.measurement.internal.f1
import com.google.android.gms.measurement.internal.j3
import com.google.android.gms.measurement.internal.l3
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.button.MaterialButtonGroup
import com.google.android.material.dockedtoolbar.DockedToolbarLayout
import com.google.android.material.floatingtoolbar.FloatingToolbarLayout
import com.google.android.material.internal.ScrimInsetsFrameLayout
import com.google.android.material.internal.h0
import com.google.android.material.internal.i0
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigationrail.NavigationRailView
import com.google.common.collect.n
import com.google.common.collect.o
import com.google.common.collect.t
import com.google.common.collect.u
import com.google.common.collect.v
import com.google.common.collect.w

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch

import net.lormelix.ads.Failures
import net.lormelix.notiarch.AMain
import net.lormelix.notiarch.NavListener
import net.lormelix.notiarch.R
import net.lormelix.util.Util

import org.json.JSONException
import org.json.JSONObject

import unnamed.CallTarget
import unnamed.SwitchList

/**
 * Each interface method serves one role, and several of them (accept, d, i) branch again on kindO,
 * so the kind passed at construction has to match the object0 type that the called method casts
 * to.
 */
public class SwitchCallback : androidx.sqlite.db.e, m2, OnCompleteListener<Any?>,
        com.google.android.gms.common.api.internal.j, Continuation<Any?, Any?>, c2, j3, a0, p, com.google.android.material.button.d, h0, com.google.android.material.internal.i, l {
    // Selects which of the combined callbacks this instance serves
    @JvmField
    val kindO: Byte

    // Object the selected callback works on
    @JvmField
    var object0: Any? = null

    /**
     * Only kind 2 builds a target here. It builds a Handler on the main looper, and every other
     * kind leaves object0 null.
     */
    public constructor(kind: Byte) {
        kindO = kind
        when (kindO.toInt()) {
            2 -> {
                val looper = Looper.getMainLooper()
                val handler =
                        if (Build.VERSION.SDK_INT >= 28) {
                            // From API 28 the Handler comes from s0.c, so the reflective path
                            // below runs only on older releases.
                            s0.c(looper)
                        } else
                                try {
                                    // Before API 28 the Handler(Looper, Callback, boolean)
                                    // constructor is not public, so it is looked up by reflection
                                    // and called with a null callback and true as the boolean.
                                    val constructor =
                                            Handler::class
                                                    .java
                                                    .getDeclaredConstructor(
                                                            Looper::class.java,
                                                            Handler.Callback::class.java,
                                                            java.lang.Boolean::class.javaPrimitiveType
                                                    )
                                    // newInstance returns Any, so the cast is needed to give the
                                    // branch a Handler type.
                                    constructor.newInstance(looper, null, true) as Handler
                                } catch (e: IllegalAccessException) {
                                    // Missing access, a failed instantiation and a missing
                                    // constructor all end the same way: a logged warning and a
                                    // plain Handler(looper) without the flag.
                                    android.util.Log.w(
                                            "HandlerCompat",
                                            "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                                            e
                                    )
                                    Handler(looper)
                                } catch (e: InstantiationException) {
                                    android.util.Log.w(
                                            "HandlerCompat",
                                            "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                                            e
                                    )
                                    Handler(looper)
                                } catch (e: NoSuchMethodException) {
                                    android.util.Log.w(
                                            "HandlerCompat",
                                            "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                                            e
                                    )
                                    Handler(looper)
                                } catch (e: InvocationTargetException) {
                                    // The constructor itself threw, so its cause is unwrapped:
                                    // unchecked exceptions and Errors are rethrown as they are.
                                    val cause = e.cause
                                    if (cause is RuntimeException) {
                                        throw cause
                                    }
                                    if (cause is Error) {
                                        throw cause
                                    }
                                    // Any other cause is passed to Failures.rethrow, and if that
                                    // call returns, the NullPointerException below still keeps the
                                    // branch from yielding a Handler.
                                    Failures.rethrow(cause)
                                    throw NullPointerException()
                                }


                object0 = handler
            }
            else -> {
                object0 = null
            }
        }
    }

    /**
     * The flag is not read, so this only sets the kind and leaves object0 null.
     */
    public constructor(kind: Byte, flag: Boolean) {
        kindO = kind
    }

    public constructor(object0: Any?, kind: Byte) {
        kindO = kind
        this.object0 = object0
    }

    /**
     * Stores the CallTarget with kind 6 through the general constructor, and the holder argument
     * is not kept.
     */
    public constructor(object0: CallTarget, holder: com.google.android.gms.common.api.internal.h) : this(
            object0,
            6.toByte(),
    ) {
    }

    /**
     * Stores the connector with kind 29 and then registers a listener built around this instance
     * through sdk.a.e, so the registration takes place during construction.
     */
    public constructor(sdk: AppMeasurementSdk, connector: o) : this(
            connector,
            29.toByte(),
    ) {
        val listener =
                com.google.firebase.analytics.connector.internal.b(this, 1.toByte())
        sdk.a.e(listener)
    }

    /**
     * Builds the kind 28 target: it sets the key equivalence on the map maker and then creates the
     * map that intern reads from and inserts into.
     */
    public constructor(mapMaker: o) {
        kindO = 28
        val equivalence = com.google.common.base.c.b
        // A key equivalence that was already set is rejected: the formatted message goes to e0.c
        // and the constructor then throws, so the maker is never changed twice.
        val previous = mapMaker.c as com.google.firebase.b?
        if (previous != null) {
            e0.c(g0.S("key equivalence was already set to %s", previous))
            throw NullPointerException()
        }
        mapMaker.c = equivalence
        // A null strength counts as STRONG, so an untouched maker takes the w.b branch.
        val strength: v? = mapMaker.b as u?
        val strong: t = v.STRONG
        val map =
                if ((strength ?: strong) == strong) {
                    com.google.common.collect.d0(mapMaker, w.b)
                } else {
                    // Only STRONG and WEAK are expected here, and any other strength ends in
                    // AssertionError.
                    if ((strength ?: strong) != v.WEAK) {
                        throw AssertionError()
                    }
                    com.google.common.collect.d0(mapMaker, w.c)
                }
        object0 = map
    }

    /**
     * TextUtils.isEmpty is true for null as well as for an empty string, so both log an "_err"
     * event with origin "auto". The event is stamped with the wall-clock time and the
     * elapsed-since-boot time together.
     */
    public override fun a(str: String?, str1: String?, bundle: Bundle?) {
        if (TextUtils.isEmpty(str)) {
            val scion = (object0 as a2)
            val now = System.currentTimeMillis()
            scion.U(
                    "auto",
                    "_err",
                    bundle,
                    true,
                    true,
                    now,
                    SystemClock.elapsedRealtime()
            )
        } else {
            // A non-empty first argument is never logged and goes to e0.c with this message
            // instead.
            e0.c("Unexpected call on client side")
        }
    }

    /**
     * Both branches send object0 over a binder to the client's service. They differ only in the
     * client, service and payload types, so kind 7 has to be paired with a q payload and every
     * other kind with an m payload.
     */
    override fun accept(client: Any?, source: Any?) {
        val completionSource = source as TaskCompletionSource<Any?>
        when (kindO.toInt()) {
            7 -> {
                val service: com.google.android.gms.internal.base.a =
                        ((client as com.google.android.gms.common.internal.service.a).l() as com.google.android.gms.common.internal.service.b)
                val payload = (object0 as q)
                val obtain = Parcel.obtain()
                // The interface token is written first so that the receiving side can check the
                // parcel is meant for this service.
                obtain.writeInterfaceToken(service.c_2)
                com.google.android.gms.internal.base.c.b(obtain, payload)
                try {
                    // Transaction code 1 is sent with flag 1, which is FLAG_ONEWAY, and a null
                    // reply parcel, so no result comes back to read.
                    service.b_3.transact(1, obtain, null, 1)
                } finally {
                    // The parcel is recycled in finally, so it goes back to the pool even if
                    // transact throws. In that case setResult is never reached and the task stays
                    // pending.
                    obtain.recycle()
                }
                completionSource.setResult(null)
            }
            else -> {
                val service: com.google.android.gms.internal.base.a =
                        ((client as com.google.android.gms.common.internal.service.f).l() as com.google.android.gms.common.internal.service.c)
                val payload = (object0 as m)
                val obtain = Parcel.obtain()
                obtain.writeInterfaceToken(service.c_2)
                com.google.android.gms.internal.base.c.b(obtain, payload)
                try {
                    service.b_3.transact(1, obtain, null, 1)
                } finally {
                    obtain.recycle()
                }
                completionSource.setResult(null)
            }
        }
    }

    /**
     * Handles a dismissal of the child. When w(child) is true, the child is moved one full width
     * off screen and the method returns true; otherwise nothing changes and it returns false.
     */
    override fun b(child: View): Boolean {
        val swipeDismissBehavior = (object0 as SwipeDismissBehavior<*>)
        if (swipeDismissBehavior.w(child)) {
            // Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
            val isRtl = child.layoutDirection == 1
            // The child moves left when the direction is 0 under RTL or 1 under LTR, and right in
            // every other case. For example, direction 0 under LTR with a width of 300 adds 300 to
            // the left and right offsets.
            val direction = swipeDismissBehavior.d.toInt()
            child.offsetLeftAndRight(
                    if (direction == 0 && isRtl || direction == 1 && !isRtl) { -child.width } else { child.width }
            )
            // Made fully transparent so the moved child is not seen, then the owner is told.
            child.alpha = 0.0f
            // The dismiss listener is optional, so a null listener only skips the notice and the
            // method still reports true.
            swipeDismissBehavior.listener?.onDismiss(child)
            return true
        }
        return false
    }

    /**
     * Counts the latch down whether the task succeeded, failed or was cancelled, so a thread
     * waiting on it is released in all three cases.
     */
    override fun onComplete(task: Task<Any?>) {
        ((object0 as CountDownLatch).countDown())
    }

    /**
     * Handles the reply to a deferred deep link request: it checks the status, marks the state,
     * parses the JSON body, validates the link and then records a "_cmp" event.
     */
    override fun c(responseCode: Int, ioException: IOException?, response: ByteArray?) {
        val verifyDeferredDeeplinkCallback = (object0 as com.google.android.gms.measurement.internal.i)
        // 304 is handled like a successful response
        if (responseCode != 200 && responseCode != 204 && responseCode != 304 || ioException != null) {
            val logger = (verifyDeferredDeeplinkCallback.a_3 as f1).f
            f1.m(logger)
            logger.i.c(
                    responseCode, ioException, "Network Request for Deferred Deep Link failed. response, exception"
            )
            return
        }
        val hub = (verifyDeferredDeeplinkCallback.a_3 as f1)
        val state = hub.e
        val config = hub.d_2
        val logger = hub.f
        val utils = hub.i
        f1.k(state)
        // The state flag is set before the body is checked, so it is also set when the body later
        // turns out to be empty or malformed.
        state.r.e(true)
        if (response == null || response.isEmpty()) {
            f1.m(logger)
            logger.m.a("Deferred Deep Link response empty.")
            return
        }
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        val body = String(response)
        try {
            val json = JSONObject(body)
            // A missing "deeplink" key yields "" through optString, so a missing key and an empty
            // value both stop at the check below.
            val deepLink = json.optString("deeplink", "")
            if (TextUtils.isEmpty(deepLink)) {
                f1.m(logger)
                logger.m.a("Deferred Deep Link is empty.")
                return
            }
            val gclid = json.optString("gclid", "")
            val gbraid = json.optString("gbraid", "")
            val gadSource = json.optString("gad_source", "")
            // A missing timestamp becomes 0.0, and that value is passed on to L0 unchanged.
            val timestamp = json.optDouble("timestamp", 0.0)
            val bundle = Bundle()
            f1.k(utils)
            // A link that fails K0 is logged with its click IDs. If the V check on d0.E0 and l3.j0
            // both pass, a "_cmp" event is still recorded with R0's last argument set to false,
            // and L0 is never called for it.
            if (!utils.K0(deepLink)) {
                f1.m(logger)
                logger.i.d(
                        "Deferred Deep Link validation failed. gclid, gbraid, deep link", gclid, gbraid, deepLink
                )
                p4.a()
                if (config.V(null, d0.E0) && l3.j0(hub.u().R())) {
                    utils.R0(bundle, Uri.parse(deepLink), false)
                    bundle.putString("_cis", "ddp")
                    val scion = hub.m
                    f1.l(scion)
                    scion.W("auto", "_cmp", bundle)
                }
                return
            }
            // gbraid and gad_source are added only when non-empty, while gclid is always added, so
            // the bundle can hold an empty gclid.
            if (!TextUtils.isEmpty(gbraid)) {
                bundle.putString("gbraid", gbraid)
            }
            if (!TextUtils.isEmpty(gadSource)) {
                bundle.putString("gad_source", gadSource)
            }
            bundle.putString("gclid", gclid)
            bundle.putString("_cis", "ddp")
            p4.a()
            // R0 adds the link details to the bundle only when the config flag and l3.j0 both
            // pass, but the "_cmp" event is recorded either way.
            if (config.V(null, d0.E0) && l3.j0(hub.u().R())) {
                utils.R0(bundle, Uri.parse(deepLink), true)
            }
            val scion = hub.m
            f1.l(scion)
            scion.W("auto", "_cmp", bundle)
            // L0 runs only after a successful validation and after the event, and it receives the
            // link with its parsed timestamp.
            utils.L0(deepLink, timestamp)
        } catch (e: JSONException) {
            val errorLogger = hub.f
            f1.m(errorLogger)
            // A malformed body is only logged. In that case no event is recorded, but the state
            // flag set above stays set.
            errorLogger.f.b(e, "Failed to parse the Deferred Deep Link response. exception")
        }
    }

    override fun d(
            view: View,
            windowInsets: androidx.core.view.h2,
            padding: i0
    ): androidx.core.view.h2 {
        // Applies window insets as padding. Kind 19 is for a docked toolbar, and every other kind
        // is for a navigation rail.
        when (kindO.toInt()) {
            19 -> {
                val toolbar = (object0 as DockedToolbarLayout)
                // a_3 and b are nullable Booleans for the top and bottom sides. true always
                // applies the inset, false never does, and null falls back to the automatic rule
                // below.
                val applyBottom = toolbar.b
                val applyTop = toolbar.a_3
                // Nothing is applied only when both sides are explicitly false.
                if (applyTop == null || applyBottom == null || applyTop || applyBottom) {
                    val insets = windowInsets.a.h(655)
                    val bottomInset = insets.d
                    val topInset = insets.b
                    val layoutParams = view.layoutParams
                    // The automatic top padding needs the layout params check with 48, an unset
                    // top flag and fitsSystemWindows all at once, and otherwise it is 0. For
                    // example, with all three true and a top inset of 24, padding.b grows by 24.
                    val autoTopPadding =
                            if (DockedToolbarLayout.a(layoutParams, 48) && applyTop == null &&
                                    toolbar.fitsSystemWindows) {
                                topInset
                            } else {
                                0
                            }
                    val autoBottomPadding =
                            if (DockedToolbarLayout.a(layoutParams, 80) && applyBottom == null &&
                                    toolbar.fitsSystemWindows) {
                                bottomInset
                            } else {
                                0
                            }
                    val bottomPadding =
                            if (applyBottom != null) (if (!applyBottom) 0 else bottomInset) else autoBottomPadding
                    val topPadding =
                            if (applyTop != null) (if (!applyTop) 0 else topInset) else autoTopPadding
                    // The insets are added to the starting padding in the padding object, not
                    // written over it.
                    padding.b += topPadding
                    padding.d += bottomPadding
                    view.setPaddingRelative(padding.a, padding.b, padding.c, padding.d)
                }
                // The insets are returned unchanged, so child views still receive them.
                return windowInsets
            }
            else -> {
                val impl = windowInsets.a
                val systemBars = impl.h(519)
                val cutout = impl.h(128)
                val navigationRailView = (object0 as NavigationRailView)
                // k, l and m control the top, bottom and start sides. Each one falls back to
                // fitsSystemWindows when it is null.
                val bool = navigationRailView.k
                if (bool ?: navigationRailView.fitsSystemWindows) {
                    padding.b += systemBars.b
                }
                val bool2 = navigationRailView.l
                if (bool2 ?: navigationRailView.fitsSystemWindows) {
                    padding.d += systemBars.d
                }
                val bool3 = navigationRailView.m
                if (bool3 ?: navigationRailView.fitsSystemWindows) {
                    // The start side takes the larger of the system bar inset and the cutout
                    // inset, reading field c under RTL and field a otherwise. For example, field a
                    // of 0 for the system bars and 80 for the cutout, with a start padding of 16,
                    // gives 96.
                    val isRtl = com.google.android.material.internal.e0.p(view)
                    val start = padding.a
                    padding.a =
                            if (isRtl) {
                                Math.max(systemBars.c, cutout.c) + start
                            } else {
                                Math.max(systemBars.a, cutout.a) + start
                            }
                }
                view.setPaddingRelative(padding.a, padding.b, padding.c, padding.d)
                return windowInsets
            }
        }
    }

    /**
     * Handles a tap on a bottom navigation item. It returns false when there is no listener or the
     * activity is busy, and returns true without switching views when setup is still pending.
     */
    override fun h(
            menu: androidx.appcompat.view.menu.n,
            item: MenuItem
    ): Boolean {
        val bottomNavigationView = (object0 as NavigationBarView)
        val listener = bottomNavigationView.e
        if (listener == null) {
            return false
        }
        val mainActivity = (listener as NavListener).activity
        if (mainActivity.isBusy) {
            return false
        }
        // Setup runs only when it has not finished in this process and Util.setupRequired()
        // reports that it is needed.
        if (!AMain.setupDone && Util.setupRequired()) {
            mainActivity.openSetup()
            return true
        }
        val itemId: Int = item.itemId
        if (itemId == R.id.nav_notifications) {
            com.google.firebase.concurrent.Analytics.logEvent("nav_bottom", "nav_bottom_list")
            // Visibility 0 is View.VISIBLE, and canScrollVertically(-1) is true when the list is
            // not at the top. Tapping the list item while the list is showing and scrolled
            // therefore scrolls it back to position 0.
            if (mainActivity.listView.visibility == 0
                    && mainActivity.listView.canScrollVertically(-1)
            ) {
                mainActivity.listView.e0(0)
                return false
            }
            // The list is shown only if view mode 1 is not already active. Every path in this
            // branch returns false.
            if (mainActivity.viewMode != 1) {
                mainActivity.showList()
                return false
            }
            return false
        } else if (itemId == R.id.nav_grid) {
            com.google.firebase.concurrent.Analytics.logEvent("nav_bottom", "nav_bottom_grid")
            // When mode 4 is already showing, a tap only scrolls the grid back to the top, and
            // when it is not showing, it switches to the grid.
            if (mainActivity.viewMode == 4) {
                if (mainActivity.gridView.canScrollVertically(-1)) {
                    mainActivity.gridView.e0(0)
                    return false
                }
                return false
            }
            mainActivity.showGrid()
            return false
        } else {
            // Any item other than the two handled above returns true without doing anything.
            return true
        }
    }

    /**
     * No action is needed when the menu changes mode.
     */
    override fun k(menu: androidx.appcompat.view.menu.n) {}

    /**
     * Stores window insets for the view selected by the kind. Kind 14 is for an app bar, 15 for a
     * collapsing toolbar, 17 for a bottom sheet dialog and 22 for a floating toolbar, and every
     * other kind is for a scrim frame layout.
     */
    override fun i(view: View, windowInsets: androidx.core.view.h2): androidx.core.view.h2 {
        when (kindO.toInt()) {
            14 -> {
                val appBarLayout = (object0 as AppBarLayout)
                // Insets are kept only when the view fits system windows and are null otherwise.
                // Comparing them with the stored ones skips a layout pass when nothing has
                // changed.
                val newInsets = if (appBarLayout.fitsSystemWindows) windowInsets else null
                if (!java.util.Objects.equals(appBarLayout.g, newInsets)) {
                    appBarLayout.g = newInsets
                    // Drawing is switched on only when x is set and the top inset is positive.
                    val drawsForeground = appBarLayout.x != null && appBarLayout.topInset > 0
                    appBarLayout.setWillNotDraw(!drawsForeground)
                    appBarLayout.requestLayout()
                }
                return windowInsets
            }
            15 -> {
                val collapsingToolbarLayout = (object0 as CollapsingToolbarLayout)
                val newInsets = if (collapsingToolbarLayout.fitsSystemWindows) windowInsets else null
                val sameInsets = java.util.Objects.equals(collapsingToolbarLayout.E, newInsets)
                if (!sameInsets) {
                    collapsingToolbarLayout.E = newInsets
                    collapsingToolbarLayout.requestLayout()
                }
                // Unlike the other branches, this one returns windowInsets.a.c() and not the
                // insets it was given.
                return windowInsets.a.c()
            }
            17 -> {
                val dialog = (object0 as com.google.android.material.bottomsheet.g)
                val edgeToEdgeCallback = dialog.m
                if (edgeToEdgeCallback != null) {
                    // The old callback is removed before a new one is built from the new insets,
                    // so the behavior never holds a callback that still uses stale insets.
                    dialog.f.c0.remove(edgeToEdgeCallback)
                }
                val newCallback = com.google.android.material.bottomsheet.f(dialog.i, windowInsets)
                dialog.m = newCallback
                newCallback.e(dialog.window)
                val behavior = dialog.f
                val current = dialog.m
                val callbacks = behavior.c0
                // The contains check keeps the same callback from being added twice to c0.
                if (!callbacks.contains(current)) {
                    callbacks.add(current)
                }
                return windowInsets
            }
            22 -> {
                val floatingToolbarLayout = (object0 as FloatingToolbarLayout)
                // The inset fields are updated only when at least one of the four flags is set,
                // and a() then applies them.
                if (floatingToolbarLayout.a_3 ||
                                floatingToolbarLayout.c ||
                                floatingToolbarLayout.b ||
                                floatingToolbarLayout.d
                ) {
                    val insets = windowInsets.a.h(655)
                    floatingToolbarLayout.f = insets.d
                    floatingToolbarLayout.g = insets.b
                    floatingToolbarLayout.i = insets.c
                    floatingToolbarLayout.h = insets.a
                    floatingToolbarLayout.a()
                }
                return windowInsets
            }
            else -> {
                val scrimInsetsFrameLayout = (object0 as ScrimInsetsFrameLayout)
                // The rect is created on first use and then reused, and it is overwritten with the
                // current inset values on every call.
                var rect = scrimInsetsFrameLayout.b_3
                if (rect == null) {
                    rect = Rect()
                    scrimInsetsFrameLayout.b_3 = rect
                }
                val left = windowInsets.b()
                val impl = windowInsets.a
                rect.set(
                        left,
                        windowInsets.d(),
                        windowInsets.c(),
                        windowInsets.a()
                )
                scrimInsetsFrameLayout.e(windowInsets)
                // Drawing is switched on only when the insets from m() differ from
                // androidx.core.graphics.b.e and a_3 is set.
                val z = !impl.m().equals(androidx.core.graphics.b.e) && scrimInsetsFrameLayout.a_3 != null
                scrimInsetsFrameLayout.setWillNotDraw(!z)
                scrimInsetsFrameLayout.postInvalidateOnAnimation()
                return impl.c()
            }
        }
    }

    /**
     * Returns the SQL text kept in field c of the wrapped query.
     */
    public override fun e(): String {
        return (object0 as androidx.sqlite.driver.e).c
    }

    /**
     * Binds each argument of the query to the statement. The type code at each index chooses the
     * array the value comes from: 1 for long, 2 for double, 3 for string, 4 for blob and 5 for
     * null. Any other code leaves that index unbound.
     */
    public override fun n(statement: androidx.sqlite.db.d) {
        val query = (object0 as androidx.sqlite.driver.e)
        val length = query.e_2.size
        // SQLite bind indexes start at 1, so slot 0 of the type array is skipped. For example, e_2
        // = [_, 1, 3] gives bindLong(1, f[1]) and then f(2, h_2[2]).
        for (i in 1 until length) {
            val type = query.e_2[i]
            if (type.toInt() != 1) {
                if (type.toInt() != 2) {
                    if (type.toInt() != 3) {
                        if (type.toInt() != 4) {
                            if (type.toInt() == 5) {
                                statement.bindNull(i)
                            }
                        } else {
                            // The !! means a blob or string slot left null throws
                            // NullPointerException before anything is bound at that index.
                            val blob = query.i[i]!!
                            statement.bindBlob(i, blob)
                        }
                    } else {
                        val str = query.h_2[i]!!
                        statement.f(i, str)
                    }
                } else {
                    statement.bindDouble(i, query.g[i])
                }
            } else {
                statement.bindLong(i, query.f[i])
            }
        }
    }

    /**
     * Replaces the adapter's items with the view model's filtered list for the given text and then
     * redraws the whole list.
     */
    public override fun f(newText: String) {
        val host = (object0 as SwitchList)
        val adapter = host.switchAdapter
        val viewModel = host.viewModel
        val filteredList = viewModel.filter(newText)
        val hasQuery = newText.length > 0
        adapter.items = filteredList
        // onFilterCleared runs only when the query text is empty.
        if (!hasQuery) {
            adapter.onFilterCleared()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Looks at a failed app set ID task. Most outcomes return the task as it is. A few status
     * codes are turned into a second request or a new failed task with a message.
     */
    public override fun then(task: Task<Any?>): Any? {
        val client = (object0 as o)
        // Successful and cancelled tasks, failures without an exception, and exceptions of any
        // other type all pass through unchanged.
        if (!task.isSuccessful && !task.isCanceled) {
            val exception = task.exception ?: return task as Any?
            if ((exception as? com.google.android.gms.common.api.d) == null) {
                return task
            }
            val status = (exception as com.google.android.gms.common.api.d).a
            // These four status codes make a new request through the client's getAppSetIdInfo,
            // whose task is returned in place of the failed one.
            if (status.a == 43001 || status.a == 43002 || status.a == 43003 || status.a == 17) {
                return (client.c as com.google.android.gms.internal.appset.e).getAppSetIdInfo()
            }
            // 43000 and 15 become failed tasks with a message asking to retry, and any other code
            // keeps the original failure.
            if (status.a == 43000) {
                return Tasks.forException<Any?>(
                        Exception("Failed to get app set ID due to an internal error. Please try again later.")
                )
            }
            return if (status.a == 15) {
                Tasks.forException<Any?>(
                        Exception("The operation to get app set ID timed out. Please try again later.")
                )
            } else task as Any?
        }
        return task
    }

    /**
     * Returns the key already stored for an equal string if there is one. Otherwise it stores the
     * given value, mapped to n.VALUE, and returns that value.
     */
    public fun intern(value: String?): Any? {
        val ns = (object0 as com.google.common.collect.d0<Any?, Any?, *, *>)
        do {
            val entry =
                    if (value == null) {
                        null
                    } else {
                        // The lookup hashes the value, picks its segment and searches that segment
                        // only, so no other segment is touched.
                        val hashOfKey = ns.b(value)
                        val segment = ns.c(hashOfKey)
                        segment.b(hashOfKey, value)
                    }
            if (entry != null) {
                val canonical = entry.key
                if (canonical != null) {
                    return canonical
                }
            }
        } while (ns.putIfAbsent(value, n.VALUE) != null)
        return value
    }

    public fun invalidateGroup() {
        val materialButtonGroup = (object0 as MaterialButtonGroup)
        materialButtonGroup.invalidate()
    }

    /**
     * Chooses a log channel from the level and the two flags, then formats the message with up to
     * three arguments from the list.
     */
    public fun logEventByType(level: Int, message: String?, list: List<*>, fromService: Boolean, isSevere: Boolean) {
        val hub = (object0 as e1).a_3 as f1
        val channel =
                when (level - 1) {
                    0 -> {
                        val logger = hub.f
                        f1.m(logger)
                        logger.m
                    }
                    1 -> {
                        if (fromService) {
                            val logger = hub.f
                            f1.m(logger)
                            logger.g
                        } else {
                            if (!isSevere) {
                                val logger = hub.f
                                f1.m(logger)
                                logger.h
                            } else {
                                val logger = hub.f
                                f1.m(logger)
                                logger.f
                            }
                        }
                    }
                    3 -> {
                        val logger = hub.f
                        f1.m(logger)
                        logger.n
                    }
                    4 -> {
                        if (fromService) {
                            val logger = hub.f
                            f1.m(logger)
                            logger.j
                        } else {
                            if (!isSevere) {
                                val logger = hub.f
                                f1.m(logger)
                                logger.k
                            } else {
                                val logger = hub.f
                                f1.m(logger)
                                logger.i
                            }
                        }
                    }
                    else -> {
                        val logger = hub.f
                        f1.m(logger)
                        logger.l
                    }
                }
        // One, two or three arguments go to b, c or d. An empty list, or one with more than three
        // entries, logs only the message and drops the arguments.
        when (list.size) {
            1 -> {
                channel.b(list[0], message)
                return
            }
            2 -> {
                channel.c(list[0], list[1], message)
                return
            }
            3 -> {
                channel.d(message, list[0], list[1], list[2])
                return
            }
            else -> {
                channel.a(message)
                return
            }
        }
    }

}
