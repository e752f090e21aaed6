/*
 * Runs one of seventeen small coroutine bodies behind a single two-argument suspend lambda type,
 * picking the body with the kind byte and casting target to the object that body works on. A
 * caller calls invoke, which uses create to build a fresh instance of the same kind carrying the
 * same target, then drives that copy's invokeSuspend. Each body uses label as a resume flag: the
 * first pass sets it and makes at most one suspending call, and the resumed pass takes the other
 * branch and finishes. The largest body picks colours and then opens the consent screen chosen by
 * the activity's intent action.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package androidx.datastore.core

import android.content.ComponentName
import android.content.Context
import androidx.work.impl.background.systemalarm.RescheduleReceiver
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.core.cmpapi.status.DisplayStatus
import com.inmobi.cmp.data.model.ChoiceColor
import com.inmobi.cmp.data.model.ChoiceStyle
import com.inmobi.cmp.model.ChoiceError
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.Regulations
import com.inmobi.cmp.presentation.components.CmpActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import unnamed.CcpaPrivacyDialog
import unnamed.CmpGlobals
import unnamed.ColorConfig
import unnamed.ConsentItemsViewModel
import unnamed.ConsentLogger
import unnamed.ConsentViewModel
import unnamed.ConsentViewModelHolder
import unnamed.DebugFlags
import unnamed.GbcFragment
import unnamed.GdprDialogFragment
import unnamed.MspaFragment
import unnamed.PrivacyRegulation
import unnamed.SettingsViewModel
import unnamed.StacksViewModel

/**
 * Implementing Function2 lets the object be called as a two-argument suspend lambda: the first
 * argument is q, and the second is the Continuation that gets the result.
 */
class p : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Kind 5 keeps its Boolean argument here instead of a resume label
    var label: Boolean = false
    /**
     * Decides which body create and invokeSuspend run. Values 0 to 15 each have their own branch,
     * and any other value falls to the ChoiceStyle branch, which create rebuilds as kind 16.
     */
    val kind: Byte
    /**
     * Each body casts this to its own type, so an instance whose target does not match its kind
     * fails with ClassCastException on first use.
     */
    var target: Any? = null

    constructor(target: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * Instances built here are kind 15 with no target until create copies q into the new instance.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        kind = 15
    }

    /**
     * Gives each call its own instance, so label starts false for every run and never leaks
     * between runs. The argument q is ignored except for kinds 5 and 15.
     */
    override fun create(q: Any?, completion: Continuation<*>): Continuation<Unit> {
        val captured = this.target
        val continuation = completion as Continuation<Any?>
        return when (this.kind.toInt()) {
            0 -> p(captured as k0, continuation, 0)
            1 -> p(captured as androidx.appcompat.widget.y, continuation, 1)
            2 -> p(captured as androidx.room.h, continuation, 2)
            3 -> p(captured as androidx.room.l0, continuation, 3)
            4 -> p(captured as kotlinx.coroutines.q, continuation, 4)
            // For kind 5, q must be a Boolean; it lands in label and becomes the enabled flag
            // passed on in invokeSuspend.
            5 -> p(captured as Context, continuation, 5)
                .apply { label = q as Boolean }
            6 -> p(captured as ConstraintTrackingWorker, continuation, 6)
            7 -> p(captured as StacksViewModel, continuation, 7)
            8 -> p(captured as CmpActivity, continuation, 8)
            9 -> p(captured as ConsentViewModelHolder, continuation, 9)
            10 -> p(captured as com.google.firebase.datastorage.d, continuation, 10)
            11 -> p(captured as SettingsViewModel, continuation, 11)
            12 -> p(captured as ConsentItemsViewModel, continuation, 12)
            13 -> p(captured as ConsentViewModel, continuation, 13)
            14 -> p(captured as androidx.slidingpanelayout.widget.c, continuation, 14)
            // Kind 15 stores q as target instead of using the current one, so its copy carries the
            // latest argument.
            15 -> p(2, continuation).apply { target = q }
            else -> p(captured as ChoiceStyle, continuation, 16)
        }
    }

    /**
     * Starts the copy at once with a success Unit result. The return value is either
     * COROUTINE_SUSPENDED or the body's final value.
     */
    override fun invoke(q: Any?, p2: Any?): Any? =
        (create(q, p2 as Continuation<*>) as p).invokeSuspend(Result.success(Unit))

    /**
     * result is what the last suspending call resumed with. getOrThrow rethrows a failed result
     * before any branch uses its value.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (this.kind.toInt()) {
            0 -> {
                // Kinds 0, 2, 3, 7, 9, 12, 13, 14 and the default share one shape: the first pass
                // sets label and makes one suspending call. If that call suspends, the resumed
                // pass sees label true and returns Unit.
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    val store = target as k0
                    label = true
                    if (store.f(this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            1 -> {
                val runner = target as androidx.appcompat.widget.y
                result.getOrThrow()
                if (!label) {
                    label = true
                    // On resume, label is already true, so this call is skipped and control goes
                    // straight to the check below.
                    if (kotlinx.coroutines.a0.i(5000L, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // Runs after a0.i(5000L) completes either way. If the count c on runner.b is zero
                // or less, it calls b(null) on runner.f and clears the field, so a later run finds
                // nothing to act on.
                if ((runner.b as androidx.lifecycle.f).c <= 0) {
                    (runner.f as kotlinx.coroutines.r1?)?.b(null)
                    runner.f = null
                }
                Unit
            }
            2 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    val room = target as androidx.room.h
                    label = true
                    if (room.a(this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            3 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    val room = target as androidx.room.l0
                    label = true
                    if (room.f(this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            4 -> {
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val deferred = target as kotlinx.coroutines.q
                    label = true
                    // Returns whatever x returns, COROUTINE_SUSPENDED included, so on resume the
                    // body's result is the resumed value itself.
                    deferred.x(this)
                }
            }
            5 -> {
                result.getOrThrow()
                val enabled = label
                val context = target as Context
                val packageManager = context.packageManager
                // The Boolean comes from label, set by create, so kind 5 never suspends and does
                // not use label as a resume flag.
                androidx.work.impl.utils.k.a(
                    packageManager,
                    ComponentName(context, RescheduleReceiver::class.java),
                    enabled,
                    androidx.work.impl.utils.i.a
                )
                Unit
            }
            6 -> {
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val worker = target as ConstraintTrackingWorker
                    label = true
                    // Like kind 4, the result of g is passed through unchanged, and the resumed
                    // value becomes the final result.
                    worker.g(this)
                }
            }
            7 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    label = true
                    // The numbers 2, 4 and 3 in kinds 7, 9 and 12, and the regulation in kind 13,
                    // are the only differences between these logging bodies.
                    if (ConsentLogger.log(PrivacyRegulation.GDPR, 2, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            8 -> {
                val cmpActivity = target as CmpActivity
                val colors: Any?
                if (label) {
                    colors = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // viewModel is lateinit; stop quietly while it is not set yet
                    val viewModel = try {
                        cmpActivity.viewModel
                    } catch (e: UninitializedPropertyAccessException) {
                        return Unit
                    }
                    label = true
                    // Runs a kind 11 body over the view model through a0.A and waits for the
                    // colour config it builds. On resume, the colours arrive through result
                    // instead.
                    colors = kotlinx.coroutines.a0.A(kotlinx.coroutines.scheduling.d.c, p(viewModel, null, 11), this)
                    if (colors === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // Stored globally before any screen is shown, and even when the action below is
                // unknown, so a null config is stored too.
                CmpGlobals.colorConfig = colors as ColorConfig?
                val extras = cmpActivity.intent.extras
                // A missing extras bundle or an action that matches none of the four cases falls
                // through to finish at the end.
                when (extras?.getString("EXTRA_ACTION")) {
                    "ACTION_SHOW_CCPA_SCREEN" -> {
                        if (!cmpActivity.isFinishing) {
                            if (ChoiceCmp.isViewModelAvailable()) {
                                val debugDisplay = DebugFlags.enabled
                                cmpActivity.a(PrivacyRegulation.USP, false)
                                val fragmentManager = cmpActivity.supportFragmentManager
                                // FragmentTransaction.commit throws IllegalStateException once
                                // state is saved, so the dialog is skipped rather than committed
                                // late.
                                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                                    fragmentManager.beginTransaction().add(CcpaPrivacyDialog(), "r3").commit()
                                }
                                ChoiceCmp.callback?.onCMPUIStatusChanged(DisplayInfo(DisplayStatus.VISIBLE, "US Regulation Screen shown", Regulations.USP, debugDisplay))
                                return Unit
                            }
                            ChoiceCmp.callback?.onCmpError(ChoiceError.MISSING_INITIALIZATION)
                            cmpActivity.finish()
                        }
                        return Unit
                    }
                    "ACTION_SHOW_CMP_DIALOG" -> {
                        val forceExtras = cmpActivity.intent.extras
                        // A missing bundle or key reads as false, which means not forced.
                        val forceShow = forceExtras?.getBoolean("EXTRA_FORCE", false) ?: false
                        val screenTexts = CmpGlobals.configSource.value.screenTexts()
                        // All four texts must be non-empty. For example, an empty body string
                        // skips the dialog and reports MISSING_INIT_SCREEN_TEXTS.
                        if (screenTexts.title.length > 0 && screenTexts.body.length > 0 && screenTexts.acceptLabel.length > 0 && screenTexts.moreOptionsLabel.length > 0) {
                            val debugDisplay = DebugFlags.enabled
                            // The second argument is the inverse of EXTRA_FORCE: a forced show
                            // passes false, and an unforced one passes true.
                            cmpActivity.a(PrivacyRegulation.GDPR, !forceShow)
                            val dialog = GdprDialogFragment()
                            val tag = GdprDialogFragment::class.java.simpleName
                            if (!cmpActivity.isFinishing) {
                                val fragmentManager = cmpActivity.supportFragmentManager
                                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                                    dialog.show(fragmentManager, tag)
                                }
                            }
                            // Unlike the other actions, this path does not call
                            // isViewModelAvailable before reading viewModel.
                            val listener = cmpActivity.viewModel.consentListener
                            listener.onEvent(75, true)
                            // Event 92 is sent only when DebugFlags is on, after event 75 has been
                            // sent in every case.
                            if (DebugFlags.enabled) {
                                listener.onEvent(92, true)
                            }
                            ChoiceCmp.callback?.onCMPUIStatusChanged(DisplayInfo(DisplayStatus.VISIBLE, "GDPR screen shown", Regulations.GDPR, debugDisplay))
                            return Unit
                        }
                        ChoiceCmp.callback?.onCmpError(ChoiceError.MISSING_INIT_SCREEN_TEXTS)
                        cmpActivity.finish()
                        return Unit
                    }
                    "ACTION_SHOW_GBC_SCREEN" -> {
                        if (!cmpActivity.isFinishing) {
                            if (ChoiceCmp.isViewModelAvailable()) {
                                // The GBC status always reports true for its last DisplayInfo
                                // argument, while the other screens pass DebugFlags.enabled.
                                cmpActivity.a(PrivacyRegulation.NR, false)
                                val fragmentManager = cmpActivity.supportFragmentManager
                                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                                    fragmentManager.beginTransaction().add(GbcFragment(), "t2").commit()
                                }
                                ChoiceCmp.callback?.onCMPUIStatusChanged(DisplayInfo(DisplayStatus.VISIBLE, "GBC screen shown", Regulations.NA, true))
                                return Unit
                            }
                            ChoiceCmp.callback?.onCmpError(ChoiceError.MISSING_INITIALIZATION)
                            cmpActivity.finish()
                        }
                        return Unit
                    }
                    "ACTION_SHOW_US_REGULATION_SCREEN" -> {
                        val forceExtras = cmpActivity.intent.extras
                        val forceShow = forceExtras?.getBoolean("EXTRA_FORCE", false) ?: false
                        if (!cmpActivity.isFinishing) {
                            if (ChoiceCmp.isViewModelAvailable()) {
                                val debugDisplay = DebugFlags.enabled
                                val currentRegs = cmpActivity.viewModel.regulationState.regulations
                                val regulations = Regulations.USP
                                // If USP is among the current regulations, the CCPA dialog is
                                // shown. Otherwise control goes on to the MSPA fragment below.
                                if (currentRegs.contains(regulations)) {
                                    cmpActivity.a(PrivacyRegulation.USP, false)
                                    val fragmentManager = cmpActivity.supportFragmentManager
                                    if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                                        fragmentManager.beginTransaction().add(CcpaPrivacyDialog(), "r3").commit()
                                    }
                                    ChoiceCmp.callback?.onCMPUIStatusChanged(DisplayInfo(DisplayStatus.VISIBLE, "US Regulation Screen shown", regulations, debugDisplay))
                                    return Unit
                                }
                                // As in the GDPR case, the flag passed is the inverse of
                                // EXTRA_FORCE.
                                cmpActivity.a(PrivacyRegulation.MSPA, !forceShow)
                                val fragmentManager = cmpActivity.supportFragmentManager
                                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                                    fragmentManager.beginTransaction().add(MspaFragment(), "w4").commit()
                                }
                                ChoiceCmp.callback?.onCMPUIStatusChanged(DisplayInfo(DisplayStatus.VISIBLE, "US Regulation Screen shown", Regulations.MSPA, debugDisplay))
                                return Unit
                            }
                            ChoiceCmp.callback?.onCmpError(ChoiceError.MISSING_INITIALIZATION)
                            cmpActivity.finish()
                        }
                        return Unit
                    }
                }
                // Reached only when the action is absent or unknown; every known action returns
                // earlier.
                cmpActivity.finish()
                Unit
            }
            9 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    label = true
                    if (ConsentLogger.log(PrivacyRegulation.GDPR, 4, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            10 -> {
                val preferences: Any?
                if (label) {
                    preferences = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val dataFlow = (target as com.google.firebase.datastorage.d).c.a.b()
                    label = true
                    // Suspends in flow.k.f over the flow from c.a.b(), and the value it produces
                    // is read below as a preferences snapshot.
                    preferences = kotlinx.coroutines.flow.k.f(dataFlow, this)
                    if (preferences === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // A null snapshot gives an empty map, so callers always receive a map.
                val snapshot = preferences as androidx.datastore.preferences.core.b?
                if (snapshot != null) snapshot.a() else emptyMap<Any?, Any?>()
            }
            11 -> {
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val colorSource = (target as SettingsViewModel).colorSource
                    label = true
                    // Builds a ColorConfig from b when b is set; if b is null, c is used instead;
                    // if both are null, the result is null. label is set, but this body never
                    // suspends.
                    val custom = colorSource.b as ChoiceColor?
                    if (custom != null) {
                        ColorConfig(
                            custom.dividerColor, custom.tabBackgroundColor,
                            custom.searchBarBackgroundColor, custom.searchBarForegroundColor,
                            custom.toggleActiveColor, custom.toggleInactiveColor,
                            custom.globalBackgroundColor, custom.titleTextColor, custom.bodyTextColor,
                            custom.tabTextColor, custom.menuTextColor, custom.linkTextColor,
                            custom.buttonTextColor, custom.buttonDisabledTextColor,
                            custom.buttonBackgroundColor, custom.buttonDisabledBackgroundColor
                        )
                    } else {
                        val fallback = colorSource.c as ChoiceColor?
                        if (fallback != null) {
                            ColorConfig(
                                fallback.dividerColor, fallback.tabBackgroundColor,
                                fallback.searchBarBackgroundColor, fallback.searchBarForegroundColor,
                                fallback.toggleActiveColor, fallback.toggleInactiveColor,
                                fallback.globalBackgroundColor, fallback.titleTextColor, fallback.bodyTextColor,
                                fallback.tabTextColor, fallback.menuTextColor, fallback.linkTextColor,
                                fallback.buttonTextColor, fallback.buttonDisabledTextColor,
                                fallback.buttonBackgroundColor, fallback.buttonDisabledBackgroundColor
                            )
                        } else {
                            null
                        }
                    }
                }
            }
            12 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    label = true
                    if (ConsentLogger.log(PrivacyRegulation.GDPR, 3, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            13 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    label = true
                    if (ConsentLogger.log(PrivacyRegulation.MSPA, 2, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            14 -> {
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    val flow = target as androidx.slidingpanelayout.widget.c
                    label = true
                    if (flow.a(kotlinx.coroutines.flow.internal.k.a, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            15 -> {
                val outcome: Result<Unit>
                if (label) {
                    // On resume, a failure from handleBrandingLogo is caught here and turned into
                    // a failed Result instead of being thrown.
                    outcome = try {
                        result.getOrThrow()
                        Result.success(Unit)
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                } else {
                    result.getOrThrow()
                    // The first pass wraps handleBrandingLogo in the same way. For example, an
                    // exception thrown before it suspends returns Result.failure, not a thrown
                    // error.
                    outcome = try {
                        label = true
                        if (ChoiceCmp.handleBrandingLogo(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        Result.success(Unit)
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                }
                // The Result is returned as the body's value, so kind 15 never throws on its own
                // call's failure; the caller must inspect it.
                outcome
            }
            else -> {
                // Reached by kind 16 and by any kind above 15. It loads CMP info for the captured
                // ChoiceStyle once, then returns Unit.
                result.getOrThrow()
                if (label) {
                    Unit
                } else {
                    val style = target as ChoiceStyle
                    label = true
                    if (ChoiceCmp.loadCmpInfo(style, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
        }
    }
}
