package net.lormelix.notiarch;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.util.Log;

/**
 * LiveData that flags every set value in {@link #changed} and wraps its observer.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ChangeTrackingLiveData extends androidx.lifecycle.MutableLiveData {
    public final AtomicBoolean changed = new AtomicBoolean(false);

    @Override
    public final void observe(
            androidx.lifecycle.LifecycleOwner owner,
            androidx.lifecycle.Observer observer) {
        // A second observer only produces a warning; it is still registered. Every observer is
        // wrapped together with this instance.
        if (hasActiveObservers()) {
            Log.w("NotificationStorage", "Multiple observers registered but only one will be notified of changes.");
        }
        // The wrapper passes a value on only while changed is set, and clears it, so each value
        // reaches one observer once.
        super.observe(owner, value -> {
            if (changed.compareAndSet(true, false))
                observer.onChanged(value);
        });
    }

    @Override
    public final void setValue(Object value) {
        // changed is set before the value reaches the superclass.
        changed.set(true);
        super.setValue(value);
    }
}
