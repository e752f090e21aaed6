/*
 * Passes the given context to its superclass; the only behaviour is the empty override below,
 * which neither logs nor rethrows.
 */
package unnamed;

public final class CoroutineErrorHandler extends kotlin.coroutines.a implements kotlinx.coroutines.w {
    public CoroutineErrorHandler(kotlin.coroutines.g context) {
        super(context);
    }

    // Uncaught coroutine exceptions are ignored.
    @Override
    public final void w(Throwable th) {
    }
}
