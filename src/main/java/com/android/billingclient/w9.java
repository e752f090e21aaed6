/*
 * Message with three optional fields, reason, unbind reason and bound duration, whose presence is
 * tracked as bits in bitField0_. The static setters write a field and set its bit. a(int, …) is
 * the j5 hook: by the case o.a maps to, it returns schema data, a new instance, a t9 or the shared
 * default.
 */
package com.android.billingclient;

public final class w9 extends j5 {
    public static final int c = 1;
    public static final int d = 2;
    public static final int e = 3;
    private static final w9 DEFAULT_INSTANCE = new w9();
    private int bitField0_;
    private long boundDurationMs_;
    private int reason_;
    private int unbindReason_;

    static {
        j5.a(w9.class, DEFAULT_INSTANCE);
    }

    public static w9 h() {
        return DEFAULT_INSTANCE;
    }

    public static t9 i() {
        return (t9) DEFAULT_INSTANCE.b();
    }

    public static void a(w9 message, long boundDurationMs) {
        // Bit 4 marks the duration as set; a second call overwrites the value and leaves the bit
        // set.
        message.bitField0_ |= 4;
        message.boundDurationMs_ = boundDurationMs;
    }

    public static void a(w9 message) {
        message.getClass();
        // Stores code 1, and bit 2 marks the unbind reason as present.
        message.unbindReason_ = 1;
        message.bitField0_ |= 2;
    }

    @Override
    public final Object a(int i, Object arg1, Object arg2) {
        switch (o.a(i)) {
            case 2:
                // b9 receives the field names in this order, each enum field followed by the
                // object paired with it: u9.a after reason_ and cb.a after unbindReason_.
                Object[] objects = {"bitField0_", "reason_", u9.a, "unbindReason_", cb.a, "boundDurationMs_"};
                return new b9(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new w9();
            case 4:
                return new t9();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(w9.class);
            default:
                return null;
        }
    }
}
