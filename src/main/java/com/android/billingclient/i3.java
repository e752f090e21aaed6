/*
 * Defines a j5 message that records a receiver event: a details string, a receiver event number, a
 * list of broadcast action numbers, a purchase, billing result details, two permission flags and a
 * register failure. Each static setter null-checks the instance, stores its value and ORs a
 * presence bit into bitField0_. The broadcast-action adder appends to the list instead of setting
 * a bit. Dispatcher a(int, ...) returns the field schema, a new instance, an f3 builder or the
 * shared default instance.
 */
package com.android.billingclient;

/**
 * Log of proxy broadcast.
 */
public final class i3 extends j5 {

  public i3() {
    this.details_ = "";
    this.purchase_ = v8.e;
    this.broadcastAction_ = v6.e;
  }

  public static final int c = 1;
  public static final int d = 2;
  public static final int e = 3;
  public static final int f = 4;
  public static final int g = 5;
  public static final int h = 6;
  public static final int i = 7;
  public static final int j = 8;
  private x2 billingResultDetails_;
  private int bitField0_;
  private String details_;
  private int receiverEvent_;
  private y6 broadcastAction_;
  private int broadcastActionMemoizedSerializedSize;
  private static final z6 broadcastAction_converter_ =
    new e3();
  private boolean phoneskyHasRequiredPermission_;
  private f9 registerFailure_;
  private boolean receiverRegisteredWithPermission_;
  private a7 purchase_;

  @Override
  public final Object a(int methodToInvoke, Object arg0, Object arg1) {
    int methodId = o.a(methodToInvoke);
    // o.a maps the requested operation to an id; only ids 2 to 6 are handled and any other returns
    // null.
    switch (methodId) {
      case 2:
        // Names follow the field order, and verifiers g3.a and c3.a and the z8 class sit directly
        // after the field each one applies to.
        return new b9(DEFAULT_INSTANCE, "", new Object[] {
            "bitField0_",
            "details_",
            "receiverEvent_",
            g3.a,
            "broadcastAction_",
            c3.a,
            "purchase_",
            z8.class,
            "billingResultDetails_",
            "phoneskyHasRequiredPermission_",
            "receiverRegisteredWithPermission_",
            "registerFailure_",
        });
      case 3:
        return new i3();
      case 4:
        return new f3();
      case 5:
        return DEFAULT_INSTANCE;
      case 6:
        return j5.b(i3.class);
    }
    return null;
  }

  public static i3 h() {
    return DEFAULT_INSTANCE;
  }

  public static f3 i() {
    return (f3) DEFAULT_INSTANCE.b();
  }

  public static void a(i3 instance,
      x2 value) {
    // getClass() throws NullPointerException on a null instance before anything is written.
    instance.getClass();
    instance.billingResultDetails_ = value;
    // Presence bits used here: 0x1 details_, 0x2 receiverEvent_, 0x4 billingResultDetails_, 0x20
    // registerFailure_.
    instance.bitField0_ |= 0x00000004;
  }

  public static void a(i3 instance,
      f9 value) {
    instance.getClass();
    instance.registerFailure_ = value;
    instance.bitField0_ |= 0x00000020;
  }

  public static void a(i3 instance,
      h3 value) {
    instance.getClass();
    // Stores the number held in value.a, not the h3 object itself.
    instance.receiverEvent_ = value.a;
    instance.bitField0_ |= 0x00000002;
  }

  public static void a(i3 instance, d3 value) {
    instance.getClass();
    y6 actions = instance.broadcastAction_;
    if (!((q) actions).a) {
      // Replace the immutable list with a mutable copy of doubled capacity.
      v6 list = (v6) actions;
      // The copy is requested with size list.c << 1, so a value of 3 asks for 6. It is stored back
      // into the instance before the append so the added number is kept.
      actions = list.a(list.c << 1);
      instance.broadcastAction_ = actions;
    }
    ((v6) actions).c(value.a);
  }

  public static void a(i3 instance) {
    instance.getClass();
    instance.bitField0_ |= 0x00000001;
    // Takes no value and always writes the same fixed string.
    instance.details_ = "ProxyBillingBroadcastReceiver";
  }

  private static final i3 DEFAULT_INSTANCE;
  static {
    // Built once at class load and registered with j5.a. h() returns it, and i() obtains an f3
    // builder from it through b().
    i3 defaultInstance = new i3();
    DEFAULT_INSTANCE = defaultInstance;
    j5.a(
        i3.class, defaultInstance);
  }
}
