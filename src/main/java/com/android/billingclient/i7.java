/*
 * Defines a j5 message with paymentOptions_ and billingChoiceAvailabilityDetails_, whose presence
 * is tracked in bitField0_. The static parser reads bytes against the default instance. The
 * details getter substitutes a default when the field is unset. j() reports presence bit 0x2.
 */
package com.android.billingclient;

/**
 * Message holding billing choice availability details and payment options.
 */
public final class i7 extends j5 {

  public static final int c = 1;
  public static final int d = 2;
  private t1 billingChoiceAvailabilityDetails_;
  private int bitField0_;
  private int paymentOptions_;

  @Override
  public final Object a(int methodToInvoke, Object arg0, Object arg1) {
    int methodId = o.a(methodToInvoke);
    switch (methodId) {
      case 2:
        return new b9(DEFAULT_INSTANCE, "", new Object[] {
            "bitField0_",
            "paymentOptions_",
            "billingChoiceAvailabilityDetails_",
        });
      case 3:
        return new i7();
      case 4:
        return new h7();
      case 5:
        return DEFAULT_INSTANCE;
      case 6:
        return j5.b(i7.class);
    }
    return null;
  }

  /**
   * Parsing goes through j5.a with DEFAULT_INSTANCE as the prototype, and g7 is the checked
   * exception declared for a bad parse.
   */
  public static i7 a(byte[] data)
      throws g7 {
    return (i7)
        j5.a(
            DEFAULT_INSTANCE, data);
  }

  public final t1 i() {
    // Never returns null: an unset details field falls back to t1.j().
    return billingChoiceAvailabilityDetails_ == null
        ? t1.j()
        : billingChoiceAvailabilityDetails_;
  }

  public static i7 h() {
    return DEFAULT_INSTANCE;
  }

  public final boolean j() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  private static final i7 DEFAULT_INSTANCE;
  static {
    // Created once at class load and registered with j5.a; h() returns this same object.
    i7 defaultInstance = new i7();
    DEFAULT_INSTANCE = defaultInstance;
    j5.a(
        i7.class, defaultInstance);
  }
}
