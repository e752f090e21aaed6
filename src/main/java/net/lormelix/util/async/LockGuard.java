/*
 * Acquires a ReentrantLock in the constructor and releases it in close, which suits
 * try-with-resources, and logs timing at both ends. Construction blocks until the lock is held and
 * warns when the wait took more than 10 ms. close gives up one hold and warns when the hold lasted
 * more than 500 ms. If the closing thread does not hold the lock, close logs an error and does not
 * unlock.
 */
package net.lormelix.util.async;

import java.util.concurrent.locks.ReentrantLock;

import net.lormelix.util.Log;

public final class LockGuard implements AutoCloseable {

    public final ReentrantLock lock;
    /**
     * Taken after lock() returns, so the hold time measured in close excludes the wait.
     */
    public final long acquiredAtNanos;
    /**
     * Name of the constructing thread, reported when close runs on a thread that does not hold the
     * lock.
     */
    public final String threadName;

    public LockGuard(ReentrantLock lock) {
        this.lock = lock;
        this.threadName = Thread.currentThread().getName();
        final long waitStart = System.nanoTime();
        // Re-entry by the owning thread never blocks, so this warns only when another thread holds
        // the lock.
        if(lock.isLocked() && !lock.isHeldByCurrentThread())
            Log.w("AutoCloseableLock", "\u23f3 thread is waiting for lock release...");
        lock.lock();
        this.acquiredAtNanos = System.nanoTime();
        // Nanoseconds become whole milliseconds, truncated: 10_900_000 ns gives 10 ms, which still
        // counts as immediate.
        long waitMs = (acquiredAtNanos - waitStart) / 1_000_000;
        if (waitMs > 10) { // Considered "slow" if it takes more than 10ms to get the lock
            Log.w("AutoCloseableLock", "\u2705 thread take lock after waiting: " + waitMs + " ms [holds: " + lock.getHoldCount() + "]");
        } else {
            Log.v("AutoCloseableLock", "\ud83d\udd12 thread take lock immediately [holds: " + lock.getHoldCount() + "]");
        }
    }
    @Override
    public void close() {
        // A reentrant lock releases one hold count per unlock, so an outer guard keeps the lock
        // held until it closes too.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
            // Measured from this guard's own acquisition, so a nested guard reports only its inner
            // hold.
            long executionTimeMs = (System.nanoTime() - acquiredAtNanos) / 1_000_000;
            if (executionTimeMs > 500)
                Log.w("AutoCloseableLock", "\ud83d\udd13 thread released lock, WARNING: too long: " + executionTimeMs + " ms! [rem: " + lock.getHoldCount() + "]");
            else
                Log.v("AutoCloseableLock", "\ud83d\udd13 thread released lock, hold time: " + executionTimeMs + " ms [rem: " + lock.getHoldCount() + "]");
        } else {
            // the releasing thread does not own the lock
            Log.e("AutoCloseableLock", "\u26a0\ufe0f thread [" + threadName + "]: attempting to release a lock that does NOT own it! [isLocked: " + lock.isLocked() + ", queued: " + lock.getQueueLength() + "]");
        }
    }
}
