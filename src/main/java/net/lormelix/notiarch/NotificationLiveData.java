/*
 * Records in valueSet whether a value has been set. Each observer passed to d is wrapped in a
 * CallbackDispatcher of type 13 before it goes to the superclass.
 */
package net.lormelix.notiarch;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.util.Log;

public final class NotificationLiveData extends androidx.lifecycle.h0 {
    public final AtomicBoolean valueSet = new AtomicBoolean(false);

    @Override
    public final void d(androidx.lifecycle.x owner, androidx.lifecycle.i0 observer) {
        // A warning is logged when c is above zero, but the observer is still registered.
        if (this.c > 0) {
            Log.w("NotificationStorage", "Multiple observers registered but only one will be notified of changes.");
        }
        super.d(owner, new androidx.transition.CallbackDispatcher(this, observer, (byte) 13));
    }

    @Override
    public final void i(Object value) {
        // The flag is set before the superclass call.
        this.valueSet.set(true);
        super.i(value);
    }
}
