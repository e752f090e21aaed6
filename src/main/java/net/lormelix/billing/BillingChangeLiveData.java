/*
 * A LiveData that delivers billing change bundles to a single observer. Each observe or
 * observeForever call first removes the caller's own observer and the previous wrapper, then wraps
 * the new observer in a SingleChangeObserver and registers that wrapper. setValue raises the
 * public valueSet flag before every dispatch.
 */
package net.lormelix.billing;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.util.Log;

/**
 * For broadcasting information about billing changes within one application.
 * Only one observer is notified of changes.
 */
public final class BillingChangeLiveData extends MutableLiveData<Object> {
    /**
     * Becomes true on the first setValue and is never cleared in this class.
     */
    public final AtomicBoolean valueSet = new AtomicBoolean(false);
    /**
     * The wrapper from the latest observe or observeForever call. removeObserver also removes it,
     * because callers only hold their unwrapped observer.
     */
    public Observer<Object> pendingObserver;

    @Override
    @MainThread
    public final void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super Object> observer) {
        Log.v("BillingChangeManager", "observe: " + owner + ", " + observer);

        //Keep only the wrapped observer of the latest caller registered
        super.removeObserver(observer);
        if (pendingObserver != null)
            super.removeObserver(pendingObserver);

        // Checked after both removals, so it warns only when observers other than the previous
        // wrapper and this caller's observer are still registered.
        if (hasObservers())
            Log.w("BillingChangeManager", "observe, Multiple observers registered but only one will be notified of changes");

        pendingObserver = new SingleChangeObserver(this, observer);
        super.observe(owner, pendingObserver);
    }

    @Override
    @MainThread
    public final void observeForever(@NonNull Observer<? super Object> observer) {
        Log.v("BillingChangeManager", "observeForever: " + observer);
        super.removeObserver(observer);
        if (pendingObserver != null)
            super.removeObserver(pendingObserver);
        if (hasObservers())
            Log.w("BillingChangeManager", "observeForever, Multiple observers registered but only one will be notified of changes");
        pendingObserver = new SingleChangeObserver(this, observer);
        super.observeForever(pendingObserver);
    }

    @Override
    public final void removeObserver(@NonNull Observer<? super Object> observer) {
        Log.v("BillingChangeManager", "removeObserver: " + observer);
        super.removeObserver(observer);
        // Removes the latest wrapper even when a different observer is passed, so any removal
        // detaches the current single observer.
        if (pendingObserver != null)
            super.removeObserver(pendingObserver);
    }

    @Override
    @MainThread
    public final void setValue(@Nullable Object t) {
        // Set before super.setValue so the flag is already true while active observers are being
        // notified.
        valueSet.set(true);
        super.setValue(t);
    }
}
