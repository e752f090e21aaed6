/*
 * Creates the threads of a background task pool, each named with a running number and given
 * slightly below normal priority.
 */
package androidx.arch.core.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory of the app's TaskRunner pool (kind 1): numbered background threads.
 */
public final class TaskRunnerThreadFactory implements ThreadFactory {
    public final byte kind;
    /**
     * Shared by every call, and atomic, so concurrent calls still get distinct numbers:
     * "TaskRunner-1", then "TaskRunner-2".
     */
    private final AtomicInteger count = new AtomicInteger(1);

    public TaskRunnerThreadFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "TaskRunner-" + count.getAndIncrement());
        // NORM_PRIORITY is 5, so each thread runs at 4.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
