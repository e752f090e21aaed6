/*
 * Holds static instances created when the class loads: the one NotificationLiveData that
 * getLiveData returns, a SparseArray, and a MainThreadRunnable built with type 7.
 */
package net.lormelix.notiarch;

import android.util.SparseArray;

public abstract class Shared {
    public static final NotificationLiveData liveData = new NotificationLiveData();
    public static final SparseArray sparseArray = new SparseArray<>();
    public static final com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable scheduler = new com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable((byte) 7);

    public static NotificationLiveData getLiveData() {
        return liveData;
    }
}
