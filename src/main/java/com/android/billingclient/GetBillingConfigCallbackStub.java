/*
 * Binder stub for the IInAppBillingGetBillingConfigCallback descriptor. It answers only
 * transaction code 1, reading a nullable Bundle from the incoming parcel and passing it to c1.b.
 */
package com.android.billingclient;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class GetBillingConfigCallbackStub extends q1 {
    public GetBillingConfigCallbackStub() {
        super("com.android.vending.billing.IInAppBillingGetBillingConfigCallback");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle = (Bundle) ParcelUtils.readNullableParcelable(data);
        enforceNoDataAvail(data);
        ((com.android.billingclient.api.c1) this).b(bundle);
        reply.writeNoException();
        return true;
    }
}
