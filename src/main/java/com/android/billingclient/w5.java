/*
 * Binder interface whose single method delivers a Bundle response to the implementer.
 */
package com.android.billingclient;

import android.os.Bundle;
import android.os.IInterface;

public interface w5 extends IInterface {
    void onDelegateToBackendResponse(Bundle bundle);
}
