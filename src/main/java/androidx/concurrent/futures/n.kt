/*
 * Dispatches a one-argument call to one of several behaviours picked by the kind byte fixed at
 * construction, casting target and the argument to what that branch needs. Kinds 2 and 3 return a
 * computed value, and every other kind, including any unlisted one, returns Unit.
 */
package androidx.concurrent.futures

import android.graphics.Bitmap
import android.view.View

import androidx.datastore.core.d1
import androidx.datastore.core.e
import androidx.datastore.core.k0
import androidx.datastore.core.s0
import androidx.datastore.core.v0

import com.google.common.util.concurrent.c0
import com.inmobi.cmp.core.model.mspa.USRegulationData

import java.io.File

import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.a0

import unnamed.RegulationCallback
import unnamed.BitmapTransform

// Single-argument callback whose behaviour is selected by kind.
class n(@JvmField val target: Any?, @JvmField val kind: Byte) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0.toByte() -> {
                (target as c0<*>).cancel(false)
                return Unit
            }
            1.toByte() -> {
                // A null argument skips the reporting step, but the close step below still runs.
                val throwable0 = arg as Throwable?
                val store = target as k0<*>
                val connection = store.j
                throwable0?.also {
                    store.h.c(v0(it))
                }

                // Only a value that already exists is closed, so one never created is not created
                // here just to be closed.
                if (connection.isInitialized()) {
                    (connection.value as s0).close()
                }
                return Unit
            }
            2.toByte() -> {
                val file = arg as File
                return d1((target as kotlinx.coroutines.internal.d).a, file)
            }
            3.toByte() -> {
                val entry = arg as Map.Entry<*, *>
                // The entry's value must be a View, and its transitionName is passed with target
                // to O0.
                return kotlin.collections.k.O0(target as Collection<*>, (entry.value as View).transitionName)
            }
            4.toByte() -> {
                a0.w(e(arg as Bitmap, target as BitmapTransform, null, 10.toByte()))
                return Unit
            }
            5.toByte() -> {
                (target as RegulationCallback).invoke(arg as USRegulationData)
                return Unit
            }
            // Same body as kind 5.
            6.toByte() -> {
                (target as RegulationCallback).invoke(arg as USRegulationData)
                return Unit
            }
            else -> {
                // Any unlisted kind treats target as a plain function. Because the cast is
                // unchecked, a wrong parameter type shows up only when the function is invoked.
                @Suppress("UNCHECKED_CAST")
                (target as (USRegulationData) -> Any?).invoke(arg as USRegulationData)
                return Unit
            }
        }
    }
}
