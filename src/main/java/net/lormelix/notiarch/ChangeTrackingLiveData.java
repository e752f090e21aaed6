package net.lormelix.notiarch;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.util.Log;

/**
 * LiveData that flags every set value in {@link #changed} and wraps its observer.
 */
public final class ChangeTrackingLiveData extends androidx.lifecycle.i0 {
    public final AtomicBoolean changed = new AtomicBoolean(false);

    @Override
    public final void d(
            androidx.lifecycle.y owner,
            androidx.lifecycle.j0 observer) {
        // A second observer only produces a warning; it is still registered. Every observer is
        // wrapped together with this instance.
        final int observerCount = this.c;
        if (observerCount > 0) {
            Log.w("NotificationStorage", "Multiple observers registered but only one will be notified of changes.");
        }
        super.d(owner, new androidx.transition.h(this, observer, (byte) 16));
    }

    @Override
    public final void i(Object value) {
        // changed is set before the value reaches the superclass.
        changed.set(true);
        super.i(value);
    }
}
