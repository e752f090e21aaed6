/*
 * Runs one of four suspend bodies, chosen by the kind byte b. Kind 0 receives elements from a
 * channel and hands each one to a consumer while an AtomicInteger pending count runs down. Kind 1
 * checks the Sessions subscribers and settings before adding a lifecycle listener. Kind 2 updates
 * stored session data and falls back to a new session on failure. Kind 3 loads the ChoiceCmp lists
 * and portal config, runs concurrent jobs, and then shows the CMP. create() copies the captured
 * values into a fresh instance of the same kind, invoke() runs that instance, c holds the resume
 * label and d holds whatever must survive a suspension.
 */
package androidx.datastore.core

import android.util.Log
import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.data.model.ChoiceStyle
import com.inmobi.cmp.model.Regulations
import java.util.concurrent.atomic.AtomicInteger
import unnamed.i9
import unnamed.j7
import unnamed.u7

// Several coroutine bodies merged into one suspend lambda; b selects the body.
class l1 : kotlin.coroutines.jvm.internal.i, kotlin.jvm.functions.p {
    @JvmField
    var c: Byte = 0

    @JvmField
    val b: Byte

    @JvmField
    var d: Any? = null

    @JvmField
    val e: Any?

    constructor(first: Any?, second: Any?, completion: kotlin.coroutines.d?, kind: Byte) : super(2, completion) {
        b = kind
        d = first
        e = second
    }

    /**
     * Used by kinds 0 and 3. d starts out null, and kind 3 later fills it with the scope.
     */
    constructor(captured: Any?, completion: kotlin.coroutines.d?, kind: Byte) : super(2, completion) {
        b = kind
        e = captured
    }

    /**
     * Returns a new instance for every run, so labels and scratch state are never shared between
     * runs. Only kind 3 keeps the incoming value, the coroutine scope, in d.
     */
    override fun create(value: Any?, completion: kotlin.coroutines.d): kotlin.coroutines.d {
        val kind = b
        val captured = e
        when (kind.toInt()) {
            0 -> return l1(captured as com.google.firebase.messaging.s, completion, 0.toByte())
            1 -> return l1(
                d as com.google.firebase.sessions.p,
                captured as com.google.firebase.sessions.x0,
                completion,
                1.toByte()
            )
            2 -> return l1(
                d as com.google.firebase.sessions.d1,
                captured as com.google.firebase.sessions.j0,
                completion,
                2.toByte()
            )
            else -> {
                val lambda = l1(captured as ChoiceStyle, completion, 3.toByte())
                lambda.d = value
                return lambda
            }
        }
    }

    /**
     * Kinds 0 to 2 go through create() and then invokeSuspend; kind 3 builds the same instance
     * inline, with the scope placed in d.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val kind = b
        val unit = kotlin.y.a
        val scope = value as kotlinx.coroutines.y
        val continuation = completion as kotlin.coroutines.d
        when (kind.toInt()) {
            0 -> return (create(scope, continuation) as l1).invokeSuspend(unit)
            1 -> return (create(scope, continuation) as l1).invokeSuspend(unit)
            2 -> return (create(scope, continuation) as l1).invokeSuspend(unit)
            else -> {
                val lambda = l1(e as ChoiceStyle, continuation, 3.toByte())
                lambda.d = scope
                return lambda.invokeSuspend(unit)
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val kind = b
        val captured = e
        val unit = kotlin.y.a
        val suspended = kotlin.coroutines.intrinsics.a.COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                val actor = captured as com.google.firebase.messaging.s
                val label = c.toInt()
                // Any label other than 0, 1 or 2 fails with the resume-before-invoke error.
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        kotlin.a.e(result)
                    } else {
                        // Label 1 means the receive had suspended, so result is the received
                        // element and the saved consumer gets it now.
                        val consumer: kotlin.jvm.functions.p = d as e
                        kotlin.a.e(result)
                        d = null
                        c = 2
                        if (consumer.invoke(result, this) === suspended) {
                            return suspended
                        }
                    }
                    // Each element the consumer finishes lowers the pending count by one. At zero
                    // the body ends; otherwise it receives again.
                    if (((actor.e as com.google.firebase.platforminfo.c).a as AtomicInteger).decrementAndGet() == 0) {
                        return unit
                    }
                } else {
                    kotlin.a.e(result)
                    // On the first entry the pending count must already be positive, or the check
                    // fails.
                    if (((actor.e as com.google.firebase.platforminfo.c).a as AtomicInteger).get() <= 0) {
                        androidx.recyclerview.widget.e0.c("Check failed.")
                        return null
                    }
                }
                // Receives queued elements and hands each to the consumer until the pending count drops to zero.
                consume@ while (true) {
                    kotlinx.coroutines.a0.j((actor.b as kotlinx.coroutines.y).i())
                    val consumer: kotlin.jvm.functions.p = actor.c as e
                    val channel = actor.d as kotlinx.coroutines.channels.e
                    // The consumer and label 1 are saved before receiving, so a receive that
                    // suspends resumes in the label-1 branch with its element.
                    d = consumer
                    c = 1
                    val receivers = kotlinx.coroutines.channels.e.c
                    val unsafe = unnamed.e.a
                    val headOffset = kotlinx.coroutines.channels.e.l
                    var segment = unsafe.getObjectVolatile(channel, headOffset) as kotlinx.coroutines.channels.m
                    while (!channel.w()) {
                        // Each attempt claims the next index from the shared receivers counter;
                        // the index selects a segment and a slot. Example: with a segment size of
                        // 32, index 70 maps to segment 2, slot 6.
                        val index = receivers.getAndIncrement(channel)
                        val segmentSize = kotlinx.coroutines.channels.g.b
                        val id = index / segmentSize
                        val position = (index % segmentSize).toInt()
                        val segmentId = segment.d
                        if (segmentId != id) {
                            // When the cached segment is not the one for this index, k() looks it
                            // up. A null result skips to a new index after the closed check.
                            val found = channel.k(id, segment) ?: continue
                            segment = found
                        }
                        var element = channel.I(segment, position, index, null)
                        val suspendMarker = kotlinx.coroutines.channels.g.m
                        // Without a waiter, I() is not expected to return the suspend marker, so
                        // this case fails with "unexpected".
                        if (element === suspendMarker) {
                            androidx.recyclerview.widget.e0.c("unexpected")
                            return null
                        }
                        val failedMarker = kotlinx.coroutines.channels.g.o
                        if (element !== failedMarker) {
                            // The g.n marker means no element is ready, so a waiter tied to this
                            // continuation is built and the same slot is tried again with it.
                            if (element === kotlinx.coroutines.channels.g.n) {
                                val waiter = kotlinx.coroutines.a0.o(com.google.common.util.concurrent.f0.l(this))
                                receive@ do {
                                    try {
                                        var received = channel.I(segment, position, index, waiter)
                                        if (received === suspendMarker) {
                                            // The waiter is parked in the slot and is resumed when
                                            // an element arrives there.
                                            waiter.a(segment, position)
                                        } else {
                                            if (received === failedMarker) {
                                                if (index < channel.s()) {
                                                    segment.b()
                                                }
                                                var retrySegment = unnamed.e.a.getObjectVolatile(
                                                    channel,
                                                    headOffset
                                                ) as kotlinx.coroutines.channels.m
                                                // This retry loop repeats the outer claim-and-lookup
                                                // steps but passes the waiter. It ends by parking
                                                // the waiter, by resuming it with the cause from p()
                                                // once w() reports true, or by completing it with an
                                                // element.
                                                while (true) {
                                                    if (channel.w()) {
                                                        val cause = channel.p()
                                                        waiter.resumeWith(kotlin.j(cause))
                                                        break@receive
                                                    }
                                                    val retryIndex = receivers.getAndIncrement(channel)
                                                    val retrySize = kotlinx.coroutines.channels.g.b
                                                    val retryId = retryIndex / retrySize
                                                    val retryPosition = (retryIndex % retrySize).toInt()
                                                    val current: kotlinx.coroutines.channels.m
                                                    if (retrySegment.d != retryId) {
                                                        current = channel.k(retryId, retrySegment) ?: continue
                                                    } else {
                                                        current = retrySegment
                                                    }
                                                    received = channel.I(current, retryPosition, retryIndex, waiter)
                                                    if (received === kotlinx.coroutines.channels.g.m) {
                                                        waiter.a(current, retryPosition)
                                                        break@receive
                                                    }
                                                    if (received === kotlinx.coroutines.channels.g.o) {
                                                        if (retryIndex < channel.s()) {
                                                            current.b()
                                                        }
                                                        retrySegment = current
                                                        continue
                                                    }
                                                    if (received === kotlinx.coroutines.channels.g.n) {
                                                        // g.n cannot come back once a waiter is supplied, so
                                                        // that result is rejected here.
                                                        throw IllegalStateException("unexpected")
                                                    }
                                                    current.b()
                                                    break
                                                }
                                            } else {
                                                segment.b()
                                            }
                                            // An element taken at once completes the waiter with
                                            // that element.
                                            waiter.o(received, null)
                                        }
                                    } catch (t: Throwable) {
                                        // The waiter is cleaned up through z() before the
                                        // exception propagates.
                                        waiter.z()
                                        throw t
                                    }
                                } while (false)
                                // The waiter's outcome is either the element or the suspension
                                // marker, and the check below tells the two apart.
                                element = waiter.q()
                            } else {
                                segment.b()
                            }
                            // If either the receive or the consumer suspends, the body returns the
                            // marker. It later resumes at label 1 or label 2.
                            if (element !== suspended) {
                                d = null
                                c = 2
                                if (consumer.invoke(element, this) !== suspended) {
                                    if (((actor.e as com.google.firebase.platforminfo.c).a as AtomicInteger)
                                            .decrementAndGet() != 0
                                    ) {
                                        continue@consume
                                    }
                                    return unit
                                }
                            }
                            return suspended
                        }
                        // A slot that produced the failed marker is skipped; segment.b() runs only
                        // when the index is below s().
                        if (index < channel.s()) {
                            segment.b()
                        }
                    }
                    // The loop exits only after w() reports true, and the cause taken from p() is
                    // then thrown.
                    val cause = channel.p()
                    kotlinx.coroutines.internal.t.a
                    throw cause
                }
            }
            1 -> {
                val owner = d as com.google.firebase.sessions.p
                // owner.b is used twice: first its b() is awaited, then its a.a() and b.a() supply
                // the enabled flag.
                val settings = owner.b
                val label = c.toInt()
                enabledCheck@ do {
                    val subscribers: Any?
                    if (label != 0) {
                        if (label != 1) {
                            if (label == 2) {
                                kotlin.a.e(result)
                                break@enabledCheck
                            }
                            androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        kotlin.a.e(result)
                        subscribers = result
                    } else {
                        kotlin.a.e(result)
                        val registry = com.google.firebase.sessions.api.c.a
                        c = 1
                        // Fetches the subscriber map from the registry. A suspension resumes at
                        // label 1 with the map in result.
                        subscribers = registry.c(this)
                        if (subscribers === suspended) {
                            return suspended
                        }
                    }
                    val iterable: Iterable<*> = (subscribers as Map<*, *>).values
                    noSubscribers@ do {
                        // Settings are refreshed as soon as one subscriber's a.f() is true. An
                        // empty map, or one in which no subscriber passes, goes to the
                        // no-subscribers log.
                        if (iterable !is Collection<*> || !iterable.isEmpty()) {
                            val iterator = iterable.iterator()
                            do {
                                if (!iterator.hasNext()) {
                                    break@noSubscribers
                                }
                            } while (!(iterator.next() as com.google.firebase.crashlytics.internal.common.j).a.f())
                            c = 2
                            // settings.b is awaited at label 2, and its result is ignored.
                            if (settings.b(this) === suspended) {
                                return suspended
                            }
                            break@enabledCheck
                        }
                    } while (false)
                    Log.d("FirebaseSessions", "No Sessions subscribers. Not listening to lifecycle events.")
                    return unit
                } while (false)
                // The enabled flag comes from settings.a.a(), then settings.b.a(), and defaults to
                // true when both are null. Example: null followed by false gives false, so the
                // body logs and returns.
                val enabled = settings.a.a() ?: settings.b.a() ?: true
                if (!enabled) {
                    Log.d("FirebaseSessions", "Sessions SDK disabled. Not listening to lifecycle events.")
                    return unit
                }
                val app = owner.a
                val listener = com.google.firebase.sessions.l(1.toByte())
                // app.a() runs before the listener is added to app.j.
                app.a()
                app.j.add(listener)
                return unit
            }
            2 -> {
                val session = captured as com.google.firebase.sessions.j0
                val owner = d as com.google.firebase.sessions.d1
                val label = c.toInt()
                fallback@ do {
                    val error: Throwable
                    if (label != 0) {
                        if (label != 1) {
                            if (label == 2) {
                                kotlin.a.e(result)
                                return unit
                            }
                            androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        // On a resume at label 1, an exception raised by kotlin.a.e(result) is
                        // caught and sent to the fallback; otherwise the update is complete.
                        error = try {
                            kotlin.a.e(result)
                            return unit
                        } catch (ex: Exception) {
                            ex
                        }
                    } else {
                        kotlin.a.e(result)
                        error = try {
                            val store = owner.e
                            // Runs store.a with a b1 update at label 1. A suspension leaves the
                            // fallback block to return the marker, and a normal return ends the
                            // body.
                            val update = com.google.firebase.sessions.b1(owner, null, 1.toByte())
                            c = 1
                            if (store.a(update, this) === suspended) {
                                break@fallback
                            }
                            return unit
                        } catch (ex: Exception) {
                            ex
                        }
                    }
                    Log.d(
                        "FirebaseSessions",
                        "App foregrounded, failed to update data. Message: " + error.message
                    )
                    // The fallback runs only when owner.d(session) returns true.
                    if (!owner.d(session)) {
                        return unit
                    }
                    val newSession = owner.b.a(session.a)
                    // The new session from owner.b.a(session.a) is merged into owner.h through
                    // j0.a, with the flag 4 passed.
                    owner.h = com.google.firebase.sessions.j0.a(session, newSession, null, null, 4)
                    val generator = owner.c
                    // Starts an r0 for the new session in a scope built from generator.e; the body
                    // continues without awaiting it.
                    kotlinx.coroutines.a0.r(
                        kotlinx.coroutines.a0.b(generator.e),
                        null,
                        null,
                        com.google.firebase.sessions.r0(generator, newSession, null),
                        3
                    )
                    val sessionId = newSession.a
                    c = 2
                    // Passes the new session id to owner.e with a1.FALLBACK at label 2.
                    if (owner.e(sessionId, com.google.firebase.sessions.a1.FALLBACK, this) !== suspended) {
                        return unit
                    }
                } while (false)
                return suspended
            }
            else -> {
                // Labels: 1 after loadCmpList, 2 after loadPortalConfigAndInitialize, 3 after the
                // parallel tasks, 4 after the initialization job, and 5 after showCMP.
                val label = c.toInt()
                lateinit var initialization: kotlinx.coroutines.d0
                show@ do {
                    awaitTasks@ do {
                        lateinit var scope: kotlinx.coroutines.y
                        var portalConfig: Any? = null
                        configLoaded@ do {
                            if (label != 0) {
                                if (label != 1) {
                                    if (label != 2) {
                                        if (label != 3) {
                                            if (label != 4) {
                                                if (label == 5) {
                                                    kotlin.a.e(result)
                                                    return unit
                                                }
                                                androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                                                return null
                                            }
                                            kotlin.a.e(result)
                                            break@show
                                        }
                                        initialization = d as kotlinx.coroutines.d0
                                        kotlin.a.e(result)
                                        break@awaitTasks
                                    }
                                    scope = d as kotlinx.coroutines.y
                                    kotlin.a.e(result)
                                    portalConfig = result
                                    break@configLoaded
                                }
                                scope = d as kotlinx.coroutines.y
                                kotlin.a.e(result)
                            } else {
                                kotlin.a.e(result)
                                scope = d as kotlinx.coroutines.y
                                val cmp = ChoiceCmp.INSTANCE
                                // The scope goes into d before each suspension, so labels 1 and 2
                                // can restore it.
                                d = scope
                                c = 1
                                if (ChoiceCmp.`_access$loadCmpList`(cmp, this) === suspended) {
                                    return suspended
                                }
                            }
                            val cmp = ChoiceCmp.INSTANCE
                            d = scope
                            c = 2
                            portalConfig = ChoiceCmp.`_access$loadPortalConfigAndInitialize`(cmp, this)
                            if (portalConfig === suspended) {
                                return suspended
                            }
                        } while (false)
                        val config = portalConfig as i9?
                        if (config == null) {
                            return unit
                        }
                        val viewModel: j7 = ChoiceCmp.g
                        // Whether GDPR applies is read from the view model's regulation list and
                        // passed to the initialization job.
                        val gdprApplies = viewModel.p.a.contains(Regulations.GDPR)
                        // initialization, first and second are started in the same scope through
                        // a0.e. The ChoiceStyle and config go to the second job.
                        initialization = kotlinx.coroutines.a0.e(scope, androidx.room.util.d(config, gdprApplies, null))
                        val setting = config.k.d
                        val first = kotlinx.coroutines.a0.e(scope, p(2, null))
                        val second = kotlinx.coroutines.a0.e(
                            scope,
                            androidx.room.e0(setting, captured as ChoiceStyle, config, null, 4.toByte())
                        )
                        // Two u7 jobs wrap first and second. Both are handed to a0.f, which may
                        // suspend at label 3, and initialization is kept in d across that
                        // suspension.
                        val tasks = arrayOf<kotlinx.coroutines.d0>(
                            kotlinx.coroutines.a0.e(scope, u7(first, null, 1.toByte())),
                            kotlinx.coroutines.a0.e(scope, u7(second, null, 3.toByte()))
                        )
                        d = initialization
                        c = 3
                        if (kotlinx.coroutines.a0.f(tasks, this) === suspended) {
                            return suspended
                        }
                    } while (false)
                    d = null
                    c = 4
                    // showCMP is reached only after initialization.h(this) returns, so the
                    // initialization job is done before the CMP is shown.
                    if (initialization.h(this) === suspended) {
                        return suspended
                    }
                } while (false)
                val cmp = ChoiceCmp.INSTANCE
                c = 5
                if (ChoiceCmp.`_access$showCMP`(cmp, this) !== suspended) {
                    return unit
                }
                return suspended
            }
        }
    }
}
