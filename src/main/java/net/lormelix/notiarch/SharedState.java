/*
 * Holds process-wide statics that are created once when the class loads. They are the
 * notifications LiveData, a SparseArray cache and a scheduler runnable. getNotifications returns
 * the same LiveData instance on every call.
 */
package net.lormelix.notiarch;

import android.util.SparseArray;

/**
 * Application-wide shared state components.
 */
public abstract class SharedState {
    /**
     * As a ChangeTrackingLiveData, each value set here reaches one observer once, even if several
     * are registered.
     */
    public static final ChangeTrackingLiveData notifications = new ChangeTrackingLiveData();

    /**
     * The SparseArray is keyed by int and shared across the whole process.
     */
    public static final SparseArray sparseCache = new SparseArray<>();
    public static final com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable scheduler = new com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable((byte) 10);

    public static ChangeTrackingLiveData getNotifications() {
        return notifications;
    }
}
