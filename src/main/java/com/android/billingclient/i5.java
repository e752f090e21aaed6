package com.android.billingclient;

/**
 * Wraps a {@link j5} message.
 */
public final class i5 implements l8 {
  public final j5 a;

  static {
    s4.a();
  }

  /**
   * Creates a new wrapper with the given message.
   */
  public i5(j5 message) {
    this.a = message;
  }
}
