/*
 * Bundles a dozen unrelated one-argument callbacks into one Function1 class, choosing the body by
 * the byte a_3. Each branch casts the two captured objects c and b_3, and the call argument p0, to
 * the types it expects. Six branches hand an entity and a SQLiteConnection to c(connection,
 * entity) on the dao's b field, and two run a prepared UPDATE on workspec. Any kind outside 0 to
 * 11 falls through to the code after the when, which runs action.c() while holding the cache's
 * monitor. A kind that does not match the captured objects fails with ClassCastException on its
 * first cast.
 */
package androidx.datastore.core

import androidx.sqlite.SQLiteConnection
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext

/**
 * c, b_3 and a_3 are set once at construction, so an instance always runs the same branch. Branch
 * 10 and the fallback ignore the call argument.
 */
class k1(
    @JvmField val c: Any?,
    @JvmField val b_3: Any?,
    @JvmField val a_3: Byte
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        when (a_3.toInt()) {
            0 -> {
                val file = c as File
                val producer = b_3 as kotlinx.coroutines.channels.r
                val name = p0 as String?
                val unit = Unit
                // Only a name equal to the file's own name leads to the send. Any other name,
                // including null, just returns Unit, because file.name is never null.
                if (name == file.name) {
                    val sendResult = producer.d.o(unit)
                    // A send result of type k takes a second path: a0.v is called with an empty
                    // context and an e built from the producer with kind 13.
                    if (sendResult is kotlinx.coroutines.channels.k) {
                        kotlinx.coroutines.a0.v(EmptyCoroutineContext, e(producer, null, 13.toByte()))
                    }
                }
                return unit
            }
            1 -> {
                val job = c as kotlinx.coroutines.r1
                val producer = b_3 as kotlinx.coroutines.channels.r
                val constraintsState = p0 as androidx.work.impl.constraints.c
                // The captured job gets b(null) first, and only then is the new constraints state
                // passed to the producer with o.
                job.b(null)
                producer.o(constraintsState)
                return Unit
            }
            2 -> {
                // Branches 2 to 5, 8 and 9 share this shape: they call c(connection, entity) on
                // the dao's b field with the connection passed in, and they return Unit.
                val dao = c as androidx.work.impl.model.d
                val entity = b_3 as androidx.work.impl.model.a
                val connection = p0 as SQLiteConnection
                dao.b.c(connection, entity)
                return Unit
            }
            3 -> {
                val dao = c as androidx.work.impl.model.f
                val entity = b_3 as androidx.work.impl.model.e
                val connection = p0 as SQLiteConnection
                dao.b.c(connection, entity)
                return Unit
            }
            4 -> {
                val dao = c as androidx.work.impl.model.j
                val entity = b_3 as androidx.work.impl.model.h
                val connection = p0 as SQLiteConnection
                dao.b.c(connection, entity)
                return Unit
            }
            5 -> {
                val dao = c as androidx.work.impl.model.m
                val entity = b_3 as androidx.work.impl.model.l
                val connection = p0 as SQLiteConnection
                dao.b.c(connection, entity)
                return Unit
            }
            6 -> {
                val state = c as androidx.work.f0
                val id = b_3 as String
                val connection = p0 as SQLiteConnection
                // Indexes are 1-based. The state's code from t0 goes to index 1 and the id to
                // index 2. The finally closes the statement even if step throws. The result comes
                // from g0.y on the same connection after the update.
                val statement = connection.prepare("UPDATE workspec SET state=? WHERE id=?")
                try {
                statement.bindLong(1, com.google.firebase.b.t0(state).toLong())
                statement.bindText(2, id)
                statement.step()
                return androidx.work.g0.y(connection)
                }
                finally {
                statement.close()
                }
            }
            7 -> {
                val data = c as androidx.work.g
                val id = b_3 as String
                val connection = p0 as SQLiteConnection
                val statement = connection.prepare("UPDATE workspec SET output=? WHERE id=?")
                try {
                androidx.work.g.b
                // The output is bound as the blob made by r0 from the captured data. Unlike branch
                // 6, this branch returns Unit and not a value read back from the connection.
                statement.bindBlob(1, com.google.android.gms.dynamite.h.r0(data))
                statement.bindText(2, id)
                statement.step()
                return Unit
                }
                finally {
                statement.close()
                }
            }
            8 -> {
                val dao = c as androidx.work.impl.model.s
                val entity = b_3 as androidx.work.impl.model.p
                val connection = p0 as SQLiteConnection
                dao.b.c(connection, entity)
                return Unit
            }
            9 -> {
                val dao = c as androidx.work.impl.model.u
                val entity = b_3 as androidx.work.impl.model.t
                val connection = p0 as SQLiteConnection
                dao.b.c(connection, entity)
                return Unit
            }
            10 -> {
                val handlerContext = c as kotlinx.coroutines.android.c
                val runnable = b_3 as com.vungle.ads.internal.session.c
                // Removes the captured runnable from the object held in the context's c field. It
                // returns Unit whether or not anything was removed.
                handlerContext.c.removeCallbacks(runnable)
                return Unit
            }
            11 -> {
                val keySerializer = c as kotlinx.serialization.b
                val valueSerializer = b_3 as kotlinx.serialization.b
                val builder = p0 as kotlinx.serialization.descriptors.a
                // The element names are added in the order key, then value, so index 0 describes
                // the key and index 1 the value.
                kotlinx.serialization.descriptors.a.a(builder, "key", keySerializer.getDescriptor())
                kotlinx.serialization.descriptors.a.a(builder, "value", valueSerializer.getDescriptor())
                return Unit
            }
        }
        // Reached for every kind not matched above, for example 12 or any negative byte.
        val cache = c as okhttp3.internal.cache.g
        val action = b_3 as androidx.room.l
        // Any other code that synchronizes on the same cache object waits until action.c()
        // returns.
        synchronized(cache, {action.c()})
        return Unit
    }
}
