package com.android.billingclient;

/**
 * Builder for {@link j4}.
 */
public final class i4
    extends h5 {
  public i4() {
    super(j4.h());
  }

}
