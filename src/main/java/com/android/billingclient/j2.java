package com.android.billingclient;

import android.os.Parcel;

public final class j2 extends q1 {

  public final r3 a;

  public j2(r3 callback) {
    super("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideServiceCallback");
    this.a = callback;
  }

  @Override
  public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    // Transaction 1 carries a single int that is passed on to the callback.
    if (code == 1) {
      int value = data.readInt();
      enforceNoDataAvail(data);
      a.a(value);
      return true;
    }
    return false;
  }

}
