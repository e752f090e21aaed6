package net.lormelix.billing;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.h0;
import androidx.lifecycle.i0;
import androidx.lifecycle.x;

import com.google.firebase.crashlytics.internal.common.w;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.util.Log;

/**
 * For broadcasting information about billing changes within one application.
 * Only one observer is notified of changes.
 */
public final class BillingChangeLiveData extends h0 {
    public final AtomicBoolean valueSet = new AtomicBoolean(false);
    public w pendingObserver;

    @Override
    @MainThread
    public final void d(@NonNull x owner, @NonNull i0 observer) {
        Log.v("BillingChangeManager", "observe: " + owner + ", " + observer);

        //Keep only the wrapped observer of the latest caller registered
        super.h(observer);
        if (pendingObserver != null)
            super.h(pendingObserver);

        if (c > 0)
            Log.w("BillingChangeManager", "observe, Multiple observers registered but only one will be notified of changes");

        pendingObserver = new w((byte) 6, this, observer, false);
        super.d(owner, pendingObserver);
    }

    @Override
    @MainThread
    public final void e(@NonNull i0 observer) {
        Log.v("BillingChangeManager", "observeForever: " + observer);
        super.h(observer);
        if (pendingObserver != null)
            super.h(pendingObserver);
        if (c > 0)
            Log.w("BillingChangeManager", "observeForever, Multiple observers registered but only one will be notified of changes");
        pendingObserver = new w((byte) 6, this, observer, false);
        super.e(pendingObserver);
    }

    @Override
    public final void h(@NonNull i0 observer) {
        Log.v("BillingChangeManager", "removeObserver: " + observer);
        super.h(observer);
        if (pendingObserver != null)
            super.h(pendingObserver);
    }

    @Override
    @MainThread
    public final void i(@Nullable Object t) {
        valueSet.set(true);
        super.i(t);
    }
}
