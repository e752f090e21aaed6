/*
 * Defines a j5 message with two int version fields and four strings, each tracked by a presence
 * bit in bitField0_. The static setters OR in the bit and assign the value, and a(j4) fixes
 * requiredBillingVersion_ at 24. i() obtains an i4 builder from the default instance through b(),
 * and the i4 constructor starts from h().
 */
package com.android.billingclient;

import java.util.Objects;

/**
 * Message with billing version, app version, library version and caller info.
 */
public final class j4 extends j5 {

  public j4() {
    this.appVersion_ = "";
    this.playBillingLibraryVersion_ = "";
    this.callingPackage_ = "";
    this.playBillingLibraryMethod_ = "";
  }

  public static final int c = 1;
  public static final int d = 2;
  public static final int e = 3;
  public static final int f = 4;
  public static final int g = 5;
  public static final int h = 6;
  private int bitField0_;
  private int requiredBillingVersion_;
  private int supportedBillingVersion_;
  private String appVersion_;
  private String playBillingLibraryVersion_;
  private String callingPackage_;
  private String playBillingLibraryMethod_;

  /**
   * Takes no value and always writes 24 with bit 0x1.
   */
  public static void a(j4 instance) {
    instance.bitField0_ |= 0x00000001;
    instance.requiredBillingVersion_ = 24;
  }

  public static void a(j4 instance, String value) {
    // Only the instance is null-checked here, so a null value is stored as is under bit 0x4.
    instance.getClass();
    instance.bitField0_ |= 0x00000004;
    instance.appVersion_ = value;
  }

  public static void b(j4 instance,
      String value) {
    instance.getClass();
    // A null value is rejected before the bit is set, so a failed call leaves the message
    // unchanged; c and d follow the same order.
    Objects.requireNonNull(value);
    instance.bitField0_ |= 0x00000008;
    instance.playBillingLibraryVersion_ = value;
  }

  public static void c(j4 instance,
      String value) {
    instance.getClass();
    Objects.requireNonNull(value);
    instance.bitField0_ |= 0x00000010;
    instance.callingPackage_ = value;
  }

  public static void d(j4 instance,
      String value) {
    instance.getClass();
    Objects.requireNonNull(value);
    instance.bitField0_ |= 0x00000020;
    instance.playBillingLibraryMethod_ = value;
  }

  @Override
  public final Object a(int methodToInvoke, Object arg0, Object arg1) {
    int methodId = o.a(methodToInvoke);
    switch (methodId) {
      case 2:
        // Field names are listed in declaration order after bitField0_.
        return new b9(DEFAULT_INSTANCE, "", new Object[] {
            "bitField0_",
            "requiredBillingVersion_",
            "supportedBillingVersion_",
            "appVersion_",
            "playBillingLibraryVersion_",
            "callingPackage_",
            "playBillingLibraryMethod_",
        });
      case 3:
        return new j4();
      case 4:
        return new i4();
      case 5:
        return DEFAULT_INSTANCE;
      case 6:
        return j5.b(j4.class);
    }
    return null;
  }

  public static j4 h() {
    return DEFAULT_INSTANCE;
  }

  public static i4 i() {
    return (i4) DEFAULT_INSTANCE.b();
  }

  private static final j4 DEFAULT_INSTANCE;
  static {
    // Built once at class load and registered with j5.a; both h() and i() start from this object.
    j4 defaultInstance = new j4();
    DEFAULT_INSTANCE = defaultInstance;
    j5.a(
        j4.class, defaultInstance);
  }
}
