package com.android.billingclient;

/**
 * Verifies that the specified integer value is a valid {@link ja}.
 */
public final class ia implements x6 {

  public static final ia a = new ia();

  @Override
  public final boolean a(int number) {
    ja e;
    switch (number) {
      case 0:
        e = ja.RECONNECTION_TRIGGER_UNSPECIFIED;
        break;
      case 1:
        e = ja.EXPLICIT_START_CONNECTION;
        break;
      case 2:
        e = ja.ON_DEMAND_API_CALL;
        break;
      default:
        e = null;
        break;
    }
    return e != null;
  }
}
