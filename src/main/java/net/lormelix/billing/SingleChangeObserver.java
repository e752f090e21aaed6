package net.lormelix.billing;

import androidx.lifecycle.Observer;

/**
 * Wraps the observer registered on {@link BillingChangeLiveData}: a value set on the live data
 * is passed on once, and a value replayed to a new registration is not passed on again.
 */
public final class SingleChangeObserver implements Observer<Object> {
    public final BillingChangeLiveData liveData;
    public final Observer<? super Object> observer;

    public SingleChangeObserver(BillingChangeLiveData liveData, Observer<? super Object> observer) {
        this.liveData = liveData;
        this.observer = observer;
    }

    @Override
    public void onChanged(Object value) {
        if (liveData.valueSet.compareAndSet(true, false))
            observer.onChanged(value);
    }
}
