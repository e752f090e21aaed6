/*
 * Implements many small callback interfaces in one class: menu, nested scrolling, preference
 * summary, task continuation, dynamite, time and measurement-flag contracts. A byte `kind`, fixed
 * at construction, decides which flag `g` reads and how `toString` renders. The companion keeps
 * one shared instance per kind, so callers pick a behaviour by choosing an instance. Most
 * overrides are fixed no-ops or constants. The working paths are the summary in `h`, the bundle
 * filter in `then`, the comparison in `i` and the flag read in `g`.
 */
package com.google.android.material.shape

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.google.android.gms.internal.measurement.c5
import com.google.android.gms.internal.measurement.d5
import com.google.android.gms.internal.measurement.j4
import com.google.android.gms.internal.measurement.k4
import com.google.android.gms.internal.measurement.n5
import com.google.android.gms.internal.measurement.o5
import com.google.android.gms.internal.measurement.s4
import com.google.android.gms.internal.measurement.t4
import com.google.android.gms.internal.measurement.w4
import com.google.android.gms.internal.measurement.x4
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import net.lormelix.notiarch.R

/**
Shared implementation of several small callback interfaces; [kind] selects what [g] and [toString] return.
 */
open class FlagValues(@JvmField val kind: Byte) : androidx.appcompat.view.menu.y, androidx.core.view.d0, androidx.preference.o, com.google.android.datatransport.runtime.time.a, SuccessContinuation<Any?, Any?>, com.google.android.gms.dynamite.c, com.google.android.gms.dynamite.e, com.google.android.gms.measurement.internal.f, com.google.android.gms.measurement.internal.r {

    /**
     * This constructor always produces kind 11; the widget argument is not stored.
     */
    constructor(widget: androidx.viewpager2.widget.e?) : this(11)

    /**
    Draws a straight segment along the x axis up to [shapeTo].
     */
    open fun applyCorner(
        shapeTo: Float,
        shapeFrom: Float,
        interpolation: Float,
        path: c0
    ) {
        // Only `shapeTo` reaches the path, paired with a fixed 0; `shapeFrom` and `interpolation`
        // never affect the result.
        path.d(shapeTo, 0.0f)
    }

    open fun isSpecialized(): Boolean = this is g

    /**
     * Flag 64 is `PackageManager.GET_SIGNATURES`, so the returned info carries signatures; an
     * unknown package throws rather than yielding null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(packageName: String, manager: PackageManager): Array<Signature>? =
        manager.getPackageInfo(packageName, 64).signatures

    companion object {

        /**
         * Starts as null, and nothing in this class assigns it.
         */
        @JvmField var current: FlagValues? = null

        /**
         * Shared instances are immutable apart from identity, so one per kind can be reused
         * anywhere.
         */
        @JvmField val KIND_14 = FlagValues(14)

        /**
         * Kinds 17 and 29 have no branch of their own in `g`, so they take its else branch, as
         * does kind 14.
         */
        @JvmField val KIND_17  = FlagValues(17)
        @JvmField val KIND_18  = FlagValues(18)
        @JvmField val KIND_19  = FlagValues(19)
        @JvmField val KIND_20  = FlagValues(20)
        @JvmField val KIND_21  = FlagValues(21)
        @JvmField val KIND_22  = FlagValues(22)
        @JvmField val KIND_23  = FlagValues(23)
        @JvmField val KIND_24  = FlagValues(24)
        @JvmField val KIND_25  = FlagValues(25)
        @JvmField val KIND_26  = FlagValues(26)
        @JvmField val KIND_27  = FlagValues(27)
        @JvmField val KIND_28  = FlagValues(28)
        @JvmField val KIND_29  = FlagValues(29)
    }

    override fun b(
        menu: androidx.appcompat.view.menu.n?,
        flag: Boolean
    ) {}
    /**
     * Always returns false, and `b` above ignores its arguments.
     */
    override fun k(
        menu: androidx.appcompat.view.menu.n?
    ): Boolean = false

    /**
     * Both scroll callbacks ignore every argument.
     */
    override fun onScrollProgress(
        first: Int,
        second: Int,
        third: Int,
        fourth: Int
    ) {}
    override fun onScrollLimit(
        first: Int,
        second: Int,
        third: Int,
        flag: Boolean
    ) {}

    /**
     * Always returns null, whatever the inputs.
     */
    override fun a(
        first: String?,
        second: String?
    ): String? = null
    override fun h(
        pref: Preference?
    ): CharSequence? {
        // The cast throws if `pref` is null or is not an `EditTextPreference`.
        val textPreference = pref as EditTextPreference
        // `isEmpty` treats null and "" alike, so both show the `not_set` string instead of blank
        // text.
        return if (TextUtils.isEmpty(textPreference.mText))
            textPreference.context.getString(R.string.not_set)
        else
            textPreference.mText
    }

    override fun then(
        result: Any?
    ): Task<Any?> {
        // A null result passes straight through as a task holding null.
        val bundle = result as Bundle?
        com.google.android.gms.cloudmessaging.c.h
        // Any bundle carrying the "google.messenger" key becomes a null result; every other bundle
        // is returned unchanged.
        return if (bundle != null && bundle.containsKey("google.messenger"))
            Tasks.forResult(null)
        else
            Tasks.forResult(bundle)
    }

    override fun c(context: Context?, tag: String?, flag: Boolean): Int = com.google.android.gms.dynamite.f.d(context, tag, flag)
    override fun d(context: Context?, tag: String?): Int = com.google.android.gms.dynamite.f.a(context, tag)
    override fun i(context: Context?, tag: String?, versions: com.google.android.gms.dynamite.c): com.google.android.gms.dynamite.d {
        val result = com.google.android.gms.dynamite.d()
        // The first query's value decides how the second is asked: a nonzero `a` asks `c` with
        // false, a zero `a` asks with true.
        result.a = versions.d(context, tag)
        val found = result.a != 0
        result.b = if (found) versions.c(context, tag, false) else versions.c(context, tag, true)
        // 0: neither side available, -1: the first value wins, 1: the second value wins
        result.c = if (result.a == 0 && result.b == 0) 0
        else if (result.a >= result.b) -1
        else 1
        return result
    }

    /**
     * Elapsed-realtime milliseconds since boot, including sleep, so the value only moves forward.
     */
    override fun e(): Long = SystemClock.elapsedRealtime()

    /**
     * Each branch first reads a holder and then a flag with a default, casting to Boolean, String
     * or Long; a mismatched stored type throws `ClassCastException`.
     */
    override fun g(): Any? = when (kind.toInt()) {
            25 -> {
                c5.b.a.a_3 as d5
                d5.a.get() as Boolean
            }
            18 -> {
                s4.b.a.a_3 as t4
                t4.a.get() as Boolean
            }
            19 -> {
                w4.b.get()
                x4.a.H(15, "45770418", true).get() as Boolean
            }
            20 -> {
                w4.b.get()
                x4.a.H(5, "45817380", false).get() as Boolean
            }
            21 -> {
                w4.b.get()
                x4.a.H(7, "45835040", false).get() as Boolean
            }
            22 -> {
                w4.b.get()
                x4.a.H(11, "45770412", true).get() as Boolean
            }
            23 -> {
                w4.b.get()
                x4.a.H(13, "45770414", true).get() as Boolean
            }
            24 -> {
                w4.b.get()
                x4.a.H(12, "45770443", true).get() as Boolean
            }
            26 -> {
                com.google.android.gms.measurement.internal.d0.a
                n5.b.get()
                o5.a.H(4, "measurement.rb.attribution.service", true).get() as Boolean
            }
            27 -> {
                com.google.android.gms.measurement.internal.d0.a
                n5.b.get()
                o5.a.H(2, "measurement.rb.attribution.service.enable_max_trigger_uris_queried_at_once", true).get() as Boolean
            }
            28 -> {
                com.google.android.gms.measurement.internal.d0.a
                j4.b.get()
                // Returns the stored comma-separated string; the default lists three names.
                k4.a.M(4, "measurement.gbraid_campaign.campaign_params_triggering_info_update", "gclid,gbraid,gad_campaignid").get() as String
            }
            else -> {
                com.google.android.gms.measurement.internal.d0.a
                // The else branch reads a Long defaulting to 50000 and narrows it with `toInt`,
                // which wraps values beyond the Int range.
                j4.b.get()
                (k4.a.K(77, "measurement.upload.max_public_events_per_day", 50000L).get() as Long).toInt()
            }
    }

    /**
     * Returns false for every input, including null and empty sequences.
     */
    open fun isBlank(charSequence: CharSequence?): Boolean = false

    override fun toString(): String = when (kind.toInt()) {
        // Kinds 7 and 8 render the hash in hex; for example, hashCode 255 gives
        // "CreationExtras.Key@ff<" followed by the type text and ">".
        7 -> "CreationExtras.Key@" + hashCode().toString(16) + "<" +
                kotlin.jvm.internal.s.a(androidx.savedstate.f::class.java).f() + ">"
        8 -> "CreationExtras.Key@" + hashCode().toString(16) + "<" +
                kotlin.jvm.internal.s.a(Application::class.java).f() + ">"
        else -> super.toString()
    }
}
