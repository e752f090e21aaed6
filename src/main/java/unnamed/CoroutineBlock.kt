/*
 * Bundles several unrelated coroutine bodies into one suspend lambda, and kind chooses which one
 * runs. The bodies show a dialog logo, run two datastore checks, check a lifecycle state, wait on
 * the scope's dispatcher, call a Room connection, load a font, post JSON, and run a block under a
 * Job. The coroutine machinery calls create to copy the block for a new run, invoke to start it,
 * and invokeSuspend to execute the chosen branch. The fields input and captured carry the per-run
 * argument and the value bound at construction.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Suspend lambda whose body is selected by [kind].
 */
class CoroutineBlock : SuspendLambda, Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Selects the branch in create, invoke and invokeSuspend; create turns any value outside 0 to
     * 7 into 8.
     */
    val kind: Byte
    /**
     * Mutable so that create can set it to the new receiver after building the copy; it stays null
     * under the second constructor until then.
     */
    var input: Any? = null
    val captured: Any?

    constructor(input: Any?, captured: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.input = input
        this.captured = captured
    }

    /**
     * Used for kinds whose input arrives later as the receiver, so input starts out null.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.captured = captured
    }

    /**
     * Fixes kind at 5 and stores the Room block as captured.
     */
    constructor(completion: Continuation<Any?>?, block: androidx.room.s) : super(2, completion) {
        this.kind = 5
        this.captured = block
    }

    /**
     * Each copy keeps kind and captured. Kinds 0, 6 and 7 keep the stored input and ignore value,
     * while the others take value as their input; for example, a block with kind 9 comes back as
     * kind 8 with input set to value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (kind.toInt()) {
            0, 6, 7 -> CoroutineBlock(input, captured, continuation, kind)
            1, 2, 3, 4 -> CoroutineBlock(captured, continuation, kind).also { it.input = value }
            5 -> CoroutineBlock(continuation, captured as androidx.room.s).also { it.input = value }
            else -> CoroutineBlock(captured, continuation, 8).also { it.input = value }
        }
    }

    /**
     * Kinds 1, 2, 4 and 5 return what their branch returns, while kind 0 and the else path always
     * return Unit. Kinds 6 and 7 build a copy that keeps input and ignores receiver. Kinds 3 and 8
     * go through the else path.
     */
    override fun invoke(receiver: Any?, completion: Continuation<Any?>): Any? =
        when (kind.toInt()) {
            0 -> {
                CoroutineBlock(input, captured, completion, 0).invokeSuspend(Result.success(Unit))
                Unit
            }
            1, 2, 4, 5 -> (create(receiver, completion) as CoroutineBlock).invokeSuspend(Result.success(Unit))
            6, 7 -> CoroutineBlock(input, captured, completion, kind).invokeSuspend(Result.success(Unit))
            else -> {
                (create(receiver, completion) as CoroutineBlock).invokeSuspend(Result.success(Unit))
                Unit
            }
        }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind.toInt()) {
            0 -> {
                val dialog = captured as GdprDialogFragment
                // Each branch calls getOrThrow before its work, so a failed resume rethrows before
                // anything is touched.
                result.getOrThrow()
                val bitmap = input as Bitmap?
                if (bitmap != null) {
                    // A null bitmap leaves the logo's visibility untouched, so the check below can
                    // still find the logo visible from an earlier run.
                    dialog.logoView?.setImageBitmap(bitmap)
                    dialog.logoView?.visibility = View.VISIBLE
                }
                // Update the content view's constraints relative to whichever view is shown
                val constraintSet = androidx.constraintlayout.widget.m()
                constraintSet.e(dialog.rootLayout)
                val logo: View? = dialog.logoView
                // The content is tied to the logo when the logo is visible and to anchorView
                // otherwise; when the chosen view is null, nothing is applied to rootLayout.
                if (logo != null && logo.visibility == View.VISIBLE) {
                    val shownLogo: View? = dialog.logoView
                    if (shownLogo != null) {
                        val content: View? = dialog.contentView
                        if (content != null) {
                            constraintSet.f(content.id, shownLogo.id)
                        }
                        constraintSet.b(dialog.rootLayout)
                    }
                } else {
                    val anchor: View? = dialog.anchorView
                    if (anchor != null) {
                        val content: View? = dialog.contentView
                        if (content != null) {
                            constraintSet.f(content.id, anchor.id)
                        }
                        constraintSet.b(dialog.rootLayout)
                    }
                }
                return Unit
            }

            1 -> {
                result.getOrThrow()
                val state = input as androidx.datastore.core.q1
                // True only when the input is a d whose field a is at most the captured state's a;
                // for example, 3 against 5 gives true, and any other state type gives false.
                return state is androidx.datastore.core.d && state.a <= (captured as androidx.datastore.core.q1).a
            }

            2 -> {
                result.getOrThrow()
                val keyNames = (input as androidx.datastore.preferences.core.b).a().keys
                    .map { (it as androidx.datastore.preferences.core.e).a }
                val keys = captured as Set<*>
                // An identity check: the shared set j.a answers true without looking at any keys.
                if (keys === androidx.datastore.preferences.j.a) {
                    return true
                }
                // True when some requested key name is missing from the stored preferences; for
                // example, keys {x, y} against stored {x} give true, and an empty key set gives
                // false.
                return keys.any { (it as String) !in keyNames }
            }

            3 -> {
                result.getOrThrow()
                val scope = input as CoroutineScope
                val scopeImpl = captured as androidx.lifecycle.s
                val lifecycle: Lifecycle = scopeImpl.a
                // Lifecycle.State orders DESTROYED below INITIALIZED, so only a DESTROYED value in
                // field i cancels the scope's Job instead of calling a.
                if ((lifecycle as LifecycleRegistry).i >= Lifecycle.State.INITIALIZED) {
                    lifecycle.a(scopeImpl)
                } else {
                    scope.coroutineContext[Job]?.cancel(null)
                }
                return Unit
            }

            4 -> {
                result.getOrThrow()
                val context = (input as CoroutineScope).coroutineContext
                // Throws NullPointerException when the scope's context has no interceptor, and
                // ClassCastException when the interceptor is not a CoroutineDispatcher.
                val dispatcher = context[ContinuationInterceptor]!! as CoroutineDispatcher
                // Start the block undispatched on the caller's dispatcher, then block until it completes
                val deferred = kotlinx.coroutines.a0.a()
                val body = androidx.datastore.core.h0(deferred, captured as Function2<Any?, Any?, Any?>, null, 1)
                val launchContext = kotlinx.coroutines.a0.k(EmptyCoroutineContext, dispatcher, true)
                val defaultDispatcher = Dispatchers.Default
                // A context with no interceptor of its own gets Dispatchers.Default added, so the
                // coroutine always has a dispatcher.
                val coroutineContext =
                    if (launchContext !== defaultDispatcher && launchContext[ContinuationInterceptor] == null) {
                        launchContext + defaultDispatcher
                    } else {
                        launchContext
                    }
                val coroutine = kotlinx.coroutines.r1(coroutineContext, true)
                coroutine.g0(CoroutineStart.UNDISPATCHED, coroutine, body)
                // An InterruptedException from the wait is swallowed and the state is checked
                // again. When the check fails at the start, v is never called and G supplies the
                // result.
                while (deferred.L() is kotlinx.coroutines.z0) {
                    try {
                        return kotlinx.coroutines.a0.v(dispatcher, androidx.datastore.core.p(deferred, null, 4))
                    } catch (e: InterruptedException) {
                        // Retry while the job is still running
                    }
                }
                return deferred.G()
            }

            5 -> {
                result.getOrThrow()
                val conn = input as androidx.room.driver.c
                // The connection must be this concrete type. The value unwrapped by a is passed to
                // the captured Room block, and that block's result becomes the branch's result.
                val rawConnection = (conn as androidx.room.coroutines.d).a()
                val block = captured as androidx.room.s
                return block.invoke(rawConnection)
            }

            6 -> {
                val fileName = captured as String
                result.getOrThrow()
                try {
                    val app = input as Application
                    val fontFile = ViewModelFactory.getFontFile(app, fileName)
                    var cachedFont: Typeface? = null
                    // A cached file counts only when it exists, is non-empty and parses; any
                    // Throwable from parsing becomes null.
                    if (fontFile.exists() && fontFile.length() > 0) {
                        cachedFont = try {
                            Typeface.createFromFile(fontFile)
                        } catch (e: Throwable) {
                            null
                        }
                    }

                    if (cachedFont == null) {
                        // A stale or empty file is removed before the download starts.
                        if (fontFile.exists()) {
                            ViewUtils.log(4, "FontManager", "Cached font invalid. Deleting: ${fontFile.absolutePath}", null, false)
                            fontFile.delete()
                        }
                        ViewModelFactory.downloadFont(fontFile, fileName)
                        val typeface2 = if (fontFile.exists() && fontFile.length() > 0) {
                            try {
                                Typeface.createFromFile(fontFile)
                            } catch (e: Throwable) {
                                null
                            }
                        } else {
                            null
                        }
                        // A download that does not parse is deleted, so the next call finds no
                        // file and downloads again instead of reusing it.
                        if (typeface2 != null) {
                            ViewUtils.logInfo("Downloaded & cached font OK: $fileName")
                        } else {
                            ViewUtils.logError("FontManager", "Downloaded font invalid. Deleting: ${fontFile.absolutePath}", null, 12)
                            fontFile.delete()
                        }
                        return typeface2
                    } else {
                        ViewUtils.logInfo("Using cached font: ${fontFile.absolutePath}")
                        return cachedFont
                    }
                } catch (e: Exception) {
                    // Exceptions from the lookup, deletion or download end up here and give null;
                    // Errors thrown outside the two parse calls are not caught.
                    ViewUtils.logError("FontManager", "Font download failed: ${e.message}", null, 12)
                }
                return null
            }

            7 -> {
                result.getOrThrow()
                val url = URL(input as String)
                val bodyStr = captured as String
                // The body is sent as UTF-8 with a JSON content type; only a failure while writing
                // disconnects before the exception is rethrown.
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                try {
                    OutputStreamWriter(conn.outputStream, "UTF-8").use { outputStreamWriter ->
                        outputStreamWriter.write(bodyStr)
                        outputStreamWriter.flush()
                    }
                } catch (e: IOException) {
                    conn.disconnect()
                    throw e
                }

                val code = conn.responseCode
                // Only 200 counts as success, so 201 or 204 give null; the connection is returned
                // after disconnect has already been called on it.
                if (code == HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    return conn
                } else {
                    val message = "HTTP error code: $code"
                    com.google.firebase.sessions.l.j(message)
                    conn.disconnect()
                    return null
                }
            }

            else -> {
                result.getOrThrow()
                val ctx = (input as CoroutineScope).coroutineContext
                val block2 = captured as androidx.activity.e

                try {
                    val threadState = kotlinx.coroutines.u1()
                    val parent = ctx[Job]
                        ?: throw IllegalStateException("Current context doesn't contain Job in it: $ctx")
                    threadState.f = kotlinx.coroutines.a0.q(parent, true, threadState)
                    // Mark the thread state as working unless an interrupt is already pending
                    val unsafe = UnsafeAccess.unsafe
                    val offset = kotlinx.coroutines.u1.g
                    while (true) {
                        val state = unsafe.getIntVolatile(threadState, offset)
                        // Zero is compare-and-swapped to 0 and the loop ends; 2 and 3 also end it,
                        // and any other value is passed to p and then throws.
                        if (state != 0) {
                            if (state != 2 && state != 3) {
                                kotlinx.coroutines.u1.p(state)
                                throw NullPointerException()
                            }
                            break
                        }
                        if (unsafe.compareAndSwapInt(threadState, offset, state, 0)) {
                            break
                        }
                    }
                    try {
                        block2.invoke()
                    } finally {
                        // Placed in finally, so it runs whether the block returns or throws.
                        threadState.o()
                    }
                    return Unit
                } catch (e: InterruptedException) {
                    // An interrupt during the block surfaces as cancellation, with the
                    // InterruptedException kept as its cause.
                    val cancellation = CancellationException("Blocking call was interrupted due to parent cancellation")
                    cancellation.initCause(e)
                    throw cancellation
                }
            }
        }
    }
}
