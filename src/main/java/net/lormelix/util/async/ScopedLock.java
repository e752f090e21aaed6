/*
 * Takes a ReentrantLock in its constructor and releases it in close, so a try-with-resources block
 * holds the lock for exactly its own scope. Both steps log timing: the constructor logs how long
 * it waited, and close logs how long the lock was held. Construction and close must happen on the
 * same thread. If close runs on another thread, it logs an error and leaves the lock held.
 */
package net.lormelix.util.async;

import androidx.annotation.NonNull;

import java.util.concurrent.locks.ReentrantLock;

import net.lormelix.util.Log;

/**
 * AutoCloseable wrapper around a {@link ReentrantLock} that logs how long the lock was waited for and held.
 * <p>
 * Usage with try-with-resources blocks:
 * <pre>
 * try (ScopedLock scopedLock = new ScopedLock(lock)) {
 *     // Critical section - lock automatically released when block exits
 * }
 * </pre>
 */
public final class ScopedLock implements AutoCloseable {
    public final ReentrantLock lock;
    /**
     * Taken right after lock() returns, so the hold time measured in close excludes the wait.
     */
    public final long lockAcquiredAtNanos;
    /**
     * Recorded only for the error message in close, to show which thread built this scope.
     */
    public final String ownerThreadName;

    public ScopedLock(@NonNull ReentrantLock lock) {
        this.lock = lock;
        this.ownerThreadName = Thread.currentThread().getName();

        final String tag = "AutoCloseableLock";
        long requestStartNanos = System.nanoTime();

        // Warns only when another thread owns the lock; if this thread already holds it, lock()
        // returns at once and raises the hold count.
        if (lock.isLocked() && !lock.isHeldByCurrentThread()) {
            Log.w(tag, "⏳ thread is waiting for lock release...");
        }

        // Request lock; this will block if another thread holds it
        lock.lock();

        // Mark the time the lock was acquired
        this.lockAcquiredAtNanos = System.nanoTime();
        // Integer division truncates, e.g. 10_900_000 ns gives 10 ms, which still counts as
        // immediate.
        long waitMillis = (lockAcquiredAtNanos - requestStartNanos) / 1_000_000;

        // Log wait time if significant (> 10ms)
        if (waitMillis > 10) {
            Log.w(tag, "✅ thread take lock after waiting: " + waitMillis +
                    " ms [holds: " + lock.getHoldCount() + "]");
        } else {
            Log.v(tag, "🔒 thread take lock immediately [holds: " + lock.getHoldCount() + "]");
        }
    }

    @Override
    public void close() {
        final String tag = "AutoCloseableLock";
        // Refuses to unlock from a non-owner thread instead of letting unlock throw, so close
        // itself never fails.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();

            // Counts only this scope's hold; with nested scopes on one thread, the first close
            // reports rem: 1 because the outer hold remains.
            long elapsedMillis = (System.nanoTime() - lockAcquiredAtNanos) / 1_000_000;
            if (elapsedMillis > 500) {
                Log.w(tag, "🔓 thread released lock, WARNING: too long: " +
                        elapsedMillis + " ms! [rem: " + lock.getHoldCount() + "]");
            } else {
                Log.v(tag, "🔓 thread released lock, hold time: " +
                        elapsedMillis + " ms [rem: " + lock.getHoldCount() + "]");
            }
        } else {
            Log.e(tag, "⚠️ thread [" + ownerThreadName +
                    "]: attempting to release a lock that does NOT own it! [isLocked: " +
                    lock.isLocked() + ", queued: " + lock.getQueueLength() + "]");
        }
    }
}
