package com.google.android.gms.measurement.internal;

import android.os.Handler;

import net.lormelix.util.async.AbstractTask;
import net.lormelix.util.async.TaskBase;
import net.lormelix.util.async.TaskRunner;

/**
 * Runnable the app's TaskRunner.executeAsync queues on its pool. Kind 9: runs the task's call()
 * on the pool thread, then posts onResult(result) to the handler's (main) thread. A failing call
 * is handed to TaskRunner.onException and onResult is not called.
 */
public final class AsyncCallRunnable implements Runnable {
    public final Handler handler;
    public final Object task;
    public final byte kind;
    public final boolean flag;

    public AsyncCallRunnable(Handler handler, Object task, byte kind, boolean flag) {
        this.handler = handler;
        this.task = task;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        final Object result;
        try {
            result = ((java.util.concurrent.Callable) task).call();
        } catch (Throwable th) {
            if (task instanceof AbstractTask)
                TaskRunner.onException(((AbstractTask) task).label(), "call", th, (AbstractTask) task);
            else
                TaskRunner.onException(((TaskBase) task).describe(), "call", th, null);
            return;
        }
        handler.post(() -> {
            if (task instanceof AbstractTask)
                ((AbstractTask) task).onResult(result);
            else
                ((TaskBase) task).onResult(result);
        });
    }
}
