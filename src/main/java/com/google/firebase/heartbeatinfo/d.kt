/*
 * Bundles several unrelated callback implementations in one class whose behaviour depends on the
 * byte stored in `a` at construction. `toString` and `zza` switch on that byte, so the same type
 * answers differently by kind. The companion keeps one ready-made instance for kind 14 and for
 * each kind from 18 through 29, so callers share them instead of constructing new ones. `get`
 * assembles a scheduler configuration from a per-priority map. The remaining overrides work from
 * their arguments alone or do nothing.
 */
package com.google.firebase.heartbeatinfo

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem

import androidx.appcompat.view.menu.l
import androidx.appcompat.view.menu.n
import androidx.core.view.e0

import com.google.android.gms.internal.measurement.j4
import com.google.android.gms.internal.measurement.k4
import com.google.android.gms.internal.measurement.n4
import com.google.android.gms.internal.measurement.n5
import com.google.android.gms.internal.measurement.o4
import com.google.android.gms.internal.measurement.o5
import com.google.android.gms.internal.measurement.w4
import com.google.android.gms.internal.measurement.x4
import com.google.android.gms.measurement.internal.d0
import com.google.android.gms.measurement.internal.r
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

import kotlin.jvm.internal.s

open class d :
    l,
    e0,
    kotlin.coroutines.g,
    com.google.android.datatransport.runtime.dagger.internal.b,
    Continuation<Any?, Any?>,
    com.google.android.gms.dynamite.e,
    r {
    /**
     * Kind selector read by toString and zza; it is a val, so an instance keeps its kind for life.
     */
    @JvmField
    val a: Byte

    /**
     * The marker argument is ignored; every instance built this way has kind 1, which toString and
     * zza both treat as their default case.
     */
    constructor(marker: androidx.appcompat.widget.e0) {
        this.a = 1
    }

    constructor(kind: Byte) {
        this.a = kind
    }

    /**
     * Queries the package manager with GET_SIGNATURES; an unknown package throws
     * NameNotFoundException instead of returning null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    open fun b(packageName: String, pm: PackageManager): Array<Signature>? {
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    /**
     * Returns false for every input, including an empty sequence.
     */
    open fun c(sequence: CharSequence): Boolean {
        return false
    }

    /**
     * Fills the result from constants.e and constants.c (the latter called with true), then picks
     * c: 0 when both are zero, -1 when a is at least b, 1 only when b is strictly greater.
     * Example: a = 3, b = 3 gives -1; a = 0, b = 2 gives 1.
     */
    final override fun g(context: Context, name: String, constants: com.google.android.gms.dynamite.c): com.google.android.gms.dynamite.d {
        val result = com.google.android.gms.dynamite.d()
        result.a = constants.e(context, name)
        result.b = constants.c(context, name, true)
        if (result.a == 0 && result.b == 0) {
            result.c = 0
        } else if (result.a >= result.b) {
            result.c = -1
        } else {
            result.c = 1
        }
        return result
    }

    final override fun get(): Any? {
        val extensionsModule = com.google.android.material.shape.f(14)
        val priorityConfig = HashMap<com.google.android.datatransport.d?, com.google.android.datatransport.runtime.scheduling.jobscheduling.c>()
        // DEFAULT gets 30000 and 86400000 with no extra conditions; HIGHEST below differs only in
        // its first value, 1000.
        priorityConfig[com.google.android.datatransport.d.DEFAULT] = com.google.android.datatransport.runtime.scheduling.jobscheduling.c(30000L, 86400000L, Collections.emptySet())
        priorityConfig[com.google.android.datatransport.d.HIGHEST] = com.google.android.datatransport.runtime.scheduling.jobscheduling.c(1000L, 86400000L, Collections.emptySet())
        priorityConfig[com.google.android.datatransport.d.VERY_LOW] = com.google.android.datatransport.runtime.scheduling.jobscheduling.c(
            86400000L,
            86400000L,
            Collections.unmodifiableSet(HashSet(Arrays.asList(com.google.android.datatransport.runtime.scheduling.jobscheduling.d.DEVICE_IDLE))),
        )
        // Only key counts are compared. The map holds three entries, so this passes only while the
        // priority enum has at most three constants; otherwise null is returned after the message
        // is passed to e0.c.
        return if (priorityConfig.keys.size < com.google.android.datatransport.d.values().size) {
            androidx.recyclerview.widget.e0.c("Not all priorities have been configured")
            null
        } else {
            com.google.android.datatransport.runtime.scheduling.jobscheduling.b(
                extensionsModule,
                priorityConfig,
            )
        }
    }

    final override fun h(menu: n, item: MenuItem): Boolean {
        return false
    }

    final override fun k(menu: n) {}

    /**
     * Both scroll callbacks ignore every argument.
     */
    final override fun onScrollLimit(direction: Int, fromTouch: Int, itemPosition: Int, leadingEdge: Boolean) {
    }

    final override fun onScrollProgress(direction: Int, fromTouch: Int, scrollProgress: Int, itemPosition: Int) {
    }

    /**
     * The task result is cast straight to Bundle, so a failed task or a non-Bundle result throws
     * here. Null comes back only when the bundle has no notification_data entry.
     */
    final override fun then(task: Task<Any?>): Any? {
        val remoteMessage = (task.result as Bundle).getParcelable<Intent>("notification_data")
        if (remoteMessage != null) {
            return com.google.android.gms.cloudmessaging.a(remoteMessage)
        }
        return null
    }

    final override fun toString(): String {
        // Kinds 7 and 8 print a key label made of the hex hash code plus the value s.a(...).f()
        // gives for the named class. No companion instance uses 7 or 8, so those come only from
        // the byte constructor.
        return when (a.toInt()) {
            7 ->
                "CreationExtras.Key@${hashCode().toString(16)}<${s.a(androidx.savedstate.f::class.java).f()}>"
            8 ->
                "CreationExtras.Key@${hashCode().toString(16)}<${s.a(Application::class.java).f()}>"
            else ->
                super.toString()
        }
    }

    final override fun zza(): Any {
        // Every branch first evaluates a holder and then reads one value with a default; only the
        // last expression is returned. Branches 18–25, 27 and 28 return Boolean, 26 returns Long,
        // and the else branch returns Int, so each caller must know its kind's type.
        return when (a.toInt()) {
            18 -> {
                // The cast result is unused, but it throws ClassCastException if the value is not
                // an o4.
                n4.b.a.a as o4
                o4.a.get() as Boolean
            }
            19 -> {
                w4.b.get()
                x4.a.z("45770616", true, 9).get() as Boolean
            }
            20 -> {
                w4.b.get()
                x4.a.z("45816274", false, 4).get() as Boolean
            }
            21 -> {
                w4.b.get()
                x4.a.z("45817640", false, 2).get() as Boolean
            }
            22 -> {
                w4.b.get()
                x4.a.z("45771837", false, 10).get() as Boolean
            }
            23 -> {
                w4.b.get()
                x4.a.z("45770773", true, 17).get() as Boolean
            }
            24 -> {
                w4.b.get()
                x4.a.z("45770416", true, 19).get() as Boolean
            }
            25 -> {
                w4.b.get()
                x4.a.z("45767976", true, 8).get() as Boolean
            }
            26 -> {
                d0.a
                j4.b.get()
                // Unlike its neighbours, this branch yields a Long, with default 3600000.
                k4.a.C(1, "measurement.app_uninstalled_additional_ad_id_cache_time", 3600000L).get() as Long
            }
            27 -> {
                d0.a
                n5.b.get()
                o5.a.z("measurement.rb.attribution.enable_trigger_redaction", true, 5).get() as Boolean
            }
            28 -> {
                d0.a
                n5.b.get()
                o5.a.z("measurement.rb.attribution.service.trigger_uris_high_priority", true, 1).get() as Boolean
            }
            else -> {
                // Reached by kind 29 and by every kind outside 18–28, including 14 and the marker
                // constructor's 1. The Long is narrowed with toInt, so the default 1000 becomes
                // 1000.
                d0.a
                j4.b.get()
                (k4.a.C(74, "measurement.upload.max_error_events_per_day", 1000L).get() as Long).toInt()
            }
        }
    }

    /**
     * Property letters and kinds are unrelated: k holds kind 26. Calls use the full package name
     * because inside the companion d also names a property and a function.
     */
    companion object {
        @JvmField
        val b: d = com.google.firebase.heartbeatinfo.d(14)

        @JvmField
        val c: d = com.google.firebase.heartbeatinfo.d(18)

        @JvmField
        val d: d = com.google.firebase.heartbeatinfo.d(19)

        @JvmField
        val e: d = com.google.firebase.heartbeatinfo.d(20)

        @JvmField
        val f: d = com.google.firebase.heartbeatinfo.d(21)

        @JvmField
        val g: d = com.google.firebase.heartbeatinfo.d(22)

        @JvmField
        val h: d = com.google.firebase.heartbeatinfo.d(23)

        @JvmField
        val i: d = com.google.firebase.heartbeatinfo.d(24)

        @JvmField
        val j: d = com.google.firebase.heartbeatinfo.d(25)

        @JvmField
        val k: d = com.google.firebase.heartbeatinfo.d(26)

        @JvmField
        val l: d = com.google.firebase.heartbeatinfo.d(27)

        @JvmField
        val m: d = com.google.firebase.heartbeatinfo.d(28)

        @JvmField
        val n: d = com.google.firebase.heartbeatinfo.d(29)

        /**
         * Returns a new Path holding one segment, e.g. a(0f, 0f, 10f, 5f) draws from the origin to
         * (10, 5).
         */
        @JvmStatic
        fun a(x1: Float, y1: Float, x2: Float, y2: Float): Path {
            return Path().apply {
                moveTo(x1, y1)
                lineTo(x2, y2)
            }
        }

        /**
         * True only on the main thread; a thread without a looper gets null from myLooper and so
         * yields false.
         */
        @JvmStatic
        fun d(): Boolean {
            return Looper.myLooper() == Looper.getMainLooper()
        }
    }
}
