/*
 * Runs work off the main thread on one shared ThreadPoolExecutor owned by the static instance.
 * executeAsync numbers and times an AbstractTask before queuing it. ensureAsyncResult wraps a
 * ResultProvider in a CompletableFuture; it runs the provider on the pool when called from the
 * main thread and inline otherwise, and executeThenRun and executeThenAccept hang callbacks on
 * that future. ensureSingleCall lets concurrent callers with one tag share a single execution
 * through inFlightFutures. postSingleCallUi and cancelSingleCallUi debounce main-thread actions by
 * tag through pendingUiCalls. Failures go to onException for logging rather than being rethrown.
 */
package net.lormelix.util.async;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.measurement.internal.AsyncCallRunnable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.lormelix.notiarch.UiAction;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * Dedicated thread pool executor.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class TaskRunner {
    public final Handler mainHandler;
    public final ThreadPoolExecutor executor;
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    // Clamped to 2..4 threads: 1 to 3 CPUs give 2, 4 CPUs give 3, and 8 CPUs give 4.
    public static final int corePoolSize = (int) Math.min(4, Math.max(cpuCount - 1, 2));
    // For example, 8 CPUs allow 17 threads.
    public static final int maxPoolSize = (cpuCount * 2) + 1;
    // Must stay below the size constants, because static fields initialize in textual order;
    // placed earlier, the constructor would read zeros and ThreadPoolExecutor would reject a
    // maximum of 0.
    public static final TaskRunner instance = new TaskRunner();

    public TaskRunner() {
        mainHandler = new Handler(Looper.getMainLooper());

        // A ThreadPoolExecutor adds threads beyond the core only when the queue is full, so up to
        // 5000 tasks wait before the pool grows toward maxPoolSize. Once both are full,
        // AbortPolicy rejects new tasks with a RejectedExecutionException. Threads above the core
        // end after 60 s idle.
        executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(5000), // can queue if overloaded
                new androidx.arch.core.executor.TaskRunnerThreadFactory((byte) 1),
                new ThreadPoolExecutor.AbortPolicy());//handle task rejection

        Log.v("TaskRunner", "construct, cpus: " + cpuCount + ", core: " + corePoolSize + ", max: " + maxPoolSize);
    }

    public final void executeAsync(final AbstractTask task){
        try {
            // Set before logging so that label() shows the number; onException later uses
            // startTimeMillis to report elapsed time.
            task.serialNumber = taskIdGenerator.getAndIncrement();
            task.startTimeMillis = System.currentTimeMillis();

            Log.v("TaskRunner", task.label() + ", executeAsync, onPre");

            executor.execute(new AsyncCallRunnable(mainHandler, task, (byte) 9, false));
        } catch(Exception exception){
            // The failure is logged, not rethrown, so the caller of executeAsync never sees it.
            onException(task.label(), "executeAsync", exception, task);
        }
    }

    /** Same as executeAsync(AbstractTask), for tasks built on TaskBase. */
    public final void executeAsync(final TaskBase task){
        try {
            task.runCount = taskIdGenerator.getAndIncrement();
            task.startTimeMillis = System.currentTimeMillis();

            Log.v("TaskRunner", task.describe() + ", executeAsync, onPre");

            executor.execute(new AsyncCallRunnable(mainHandler, task, (byte) 9, false));
        } catch(Exception exception){
            onException(task.describe(), "executeAsync", exception, null);
        }
    }

    public static TaskRunner getInstance(){
        return instance;
    }

    /**
     * Task with a typed result: call() runs on the pool, onPost(result) on the main thread.
     */
    public abstract static class BackgroundTask<T> extends AbstractTask {
        public BackgroundTask() {
            super(null);
        }

        @Override
        public abstract T call();

        public void onPost(T result) {}

        @Override
        public final void onResult(Object result) {
            onPost((T) result);
        }
    }

    // Shared by all instances and starts at 1, so the first task's label reads Name[1].
    public static final AtomicInteger taskIdGenerator = new AtomicInteger(1);


    /*tasks*/

    /**
     * Execute callable, then run the callback.
     * @param tag optional tag for the task
     * @param call callable
     * @param callback runnable done
     */
    public static void executeThenRun(@Nullable final String tag, @NonNull final java.util.function.Supplier call, @Nullable final Runnable callback){
        // whenCompleteAsync fires on normal and exceptional completion alike, and the callback
        // runs on AppBase.executor rather than the completing thread.
        ensureAsyncResult(tag, call)
                .whenCompleteAsync(new net.lormelix.util.TaskCallback(callback, (byte) 1), AppBase.executor);
    }

    /**
     * Execute callable, then pass the result to the callback.
     * @param tag optional tag for the task
     * @param call callable
     * @param callback action done
     */
    public static void executeThenAccept(@Nullable final String tag, @NonNull final java.util.function.Supplier call, @Nullable final Consumer<Object> callback){
        ensureAsyncResult(tag, call)
                .whenCompleteAsync(new net.lormelix.util.TaskCallback(callback, (byte) 2), AppBase.executor);
    }

    // Called on the main thread, it returns a future that the pool completes later. Called on any
    // other thread, it runs the call inline, blocking the caller, and returns a future that is
    // already complete.
    public static CompletableFuture ensureAsyncResult(@Nullable final String tag, @NonNull final java.util.function.Supplier call){
        String prefix;
        if(TextUtils.isEmpty(tag))
            prefix = "ensureAsyncResult, ";
        else
            prefix = "ensureAsyncResult [" + tag + "], ";

        // Looper.myLooper() is null on plain threads, so those take the inline branch.
        if(Looper.getMainLooper() == Looper.myLooper()){
            //if called from main thread, run the call on the pool
            try {
                return CompletableFuture.supplyAsync(() -> timedCall(prefix, call), instance.executor);
            } catch (RejectedExecutionException ex) {
                onException("TaskRunner", prefix + "rejected", ex, null);
                CompletableFuture<Object> rejected = new CompletableFuture<>();
                rejected.completeExceptionally(ex);
                return rejected;
            }
        } else {
            long time = System.currentTimeMillis();

            Log.v("TaskRunner", prefix + "start");
            CompletableFuture<Object> cf = new CompletableFuture<>();
            try {
                // Throwable is caught, Errors included; it is logged and stored in the future, so
                // join rethrows it wrapped in a CompletionException.
                Object result = call.get();

                Log.v("TaskRunner", prefix + "finished: " + (System.currentTimeMillis() - time) + " ms");
                cf.complete(result);
            } catch (Throwable ex) {
                onException("TaskRunner", prefix + "failed, time: " + (System.currentTimeMillis() - time) + " ms", ex, null);
                cf.completeExceptionally(ex);
            }

            /*returns an already completed future*/
            return cf;
        }
    }

    /** Runs the call on the pool thread, logging its time, and its failure before rethrowing it. */
    private static Object timedCall(String prefix, java.util.function.Supplier call){
        long time = System.currentTimeMillis();
        Log.v("TaskRunner", prefix + "start");
        try {
            Object result = call.get();
            Log.v("TaskRunner", prefix + "finished: " + (System.currentTimeMillis() - time) + " ms");
            return result;
        } catch (RuntimeException ex) {
            onException("TaskRunner", prefix + "failed, time: " + (System.currentTimeMillis() - time) + " ms", ex, null);
            throw ex;
        }
    }

    /**
     * Executes only one call for same tag. Once the task is active, all other calls with same tag will join and use the result!
     * NOTE: blocks calling thread until the result is ready
     */
    public static Object ensureSingleCall(@Nullable final String tag, @NonNull final java.util.function.Supplier call){
        // A null or empty tag returns null without running the call.
        if(TextUtils.isEmpty(tag)) return null;

        boolean leader;
        CompletableFuture future;
        // Lookup and insert happen under one lock so two threads cannot both become leader;
        // ConcurrentHashMap alone does not make get-then-put atomic.
        synchronized (inFlightFutures) {
            future = (CompletableFuture) inFlightFutures.get(tag);
            // A completed future still in the map counts as no active task, so a new leader
            // starts.
            if (future == null || future.isDone()) {
                //this thread becomes the leader, no active task.
                Log.v("TaskRunner", "ensureSingleCall [" + tag + "], executing as leader");
                future = new CompletableFuture<>();
                inFlightFutures.put(tag, future);
                leader = true;
            } else {
                Log.v("TaskRunner", "ensureSingleCall [" + tag + "], joining active in-flight task");
                leader = false;
            }
        }

        if (leader) {
            Object result = null;
            try {
                // On the main thread the call runs on the pool while this thread waits in join;
                // any failure surfaces as a CompletionException caught below.
                if(Looper.getMainLooper() == Looper.myLooper()){
                    //NOTE: blocks ui thread, until result is ready
                    result = ensureAsyncResult(tag, call).join();
                } else {
                    result = call.get();
                }
                // Completing the future releases any followers blocked in join with the same
                // result.
                future.complete(result);
            } catch (Throwable ex) {
                onException("TaskRunner", "ensureSingleCall [" + tag + "]", ex, null);
                // Followers then get the exception from join, log it and also return null.
                future.completeExceptionally(ex);
                return null;
            } finally {
                synchronized (inFlightFutures) {
                    //clean up
                    if (inFlightFutures.get(tag) == future) {
                        inFlightFutures.remove(tag);
                    }
                }
            }
            return result;
        } else {
            try {
                // Blocks until the leader completes the shared future.
                return future.join();
            } catch (Throwable ex) {
                onException("TaskRunner", "ensureSingleCall [" + tag + "] join", ex, null);
                return null;
            }
        }
    }

    public static void onException(String tag, @NonNull String in, @NonNull Throwable ex, AbstractTask task){
        in += task != null ? ", time: " + (System.currentTimeMillis() - task.startTimeMillis) + " ms" : "";
        Log.exceptionLogAndSendToCrashService(tag, "onException, in: " + in, ex);
        if(ex.getCause() != null)
            Log.exceptionLogAndSendToCrashService(tag, "onException, in: " + in + ", cause", ex.getCause());
        // Stack traces go to stderr only in debuggable builds.
        if(AppBase.debuggable)
            ex.printStackTrace();
    }

    /**
     * Posts the action to the main thread after a short delay, duplicates with the same pending tag are dropped.
     *
     * @param tag key
     * @param action action
     */
    public static void postSingleCallUi(@Nullable final String tag, @NonNull final UiAction action){
        if(TextUtils.isEmpty(tag)) return;

        // The first call for a tag posts its action with a 500 ms delay. Later calls are dropped
        // while that entry remains, so the first action posted is the one that runs, not the
        // latest.
        synchronized (pendingUiCalls) {
            if (!pendingUiCalls.containsKey(tag)) {
                // When it runs, the tag is freed first, so the action may post the next call itself.
                Runnable runnable = () -> {
                    pendingUiCalls.remove(tag);
                    action.run();
                };
                pendingUiCalls.put(tag, runnable);
                instance.mainHandler.postDelayed(runnable, 500);
            } else {
                Log.v("TaskRunner", "ensureSingleCallUi [" + tag + "], already pending, debouncing duplicate");
            }
        }
    }

    /**
     * Allow manual cancellation of a pending UI call. Does not interfere with bg tasks!
     */
    public static void cancelSingleCallUi(@Nullable final String tag) {
        if (TextUtils.isEmpty(tag)) return;

        synchronized (pendingUiCalls) {
            // Removing the map entry lets the next postSingleCallUi for this tag post again.
            Runnable runnable = (Runnable) pendingUiCalls.remove(tag);
            if (runnable != null) {
                // removeCallbacks does nothing if the runnable has already run.
                instance.mainHandler.removeCallbacks(runnable);
                Log.v("TaskRunner", "cancelSingleCallUi [" + tag + "], canceled pending UI call");
            }
        }
    }

    // Both maps are keyed by tag and also locked on themselves for compound check-then-act steps;
    // this one holds posted Runnables.
    public static final ConcurrentHashMap pendingUiCalls = new ConcurrentHashMap<>();
    // Holds each tag's leader future for ensureSingleCall.
    public static final ConcurrentHashMap inFlightFutures = new ConcurrentHashMap<>();
}
