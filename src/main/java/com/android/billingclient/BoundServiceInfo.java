/*
 * Holds an unbind reason and a bound duration in milliseconds, and bitField0_ records which of the
 * two were set. A shared default instance is registered with j5 at class load. newBuilder casts
 * that instance's b() result to x9, and a(int, Object, Object) maps o.a of its code to a b9
 * schema, a new instance, a builder or the default.
 */
package com.android.billingclient;

public final class BoundServiceInfo extends j5 {
    private static final BoundServiceInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private int unbindReason_;
    private long boundDurationMs_ = 0;
    public static final int UNBIND_REASON_ONE = 1;
    public static final int UNBIND_REASON_TWO = 2;

    static {
        BoundServiceInfo defaultInstance = new BoundServiceInfo();
        DEFAULT_INSTANCE = defaultInstance;
        j5.a(BoundServiceInfo.class, defaultInstance);
    }

    public static BoundServiceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static x9 newBuilder() {
        return (x9) DEFAULT_INSTANCE.b();
    }

    public static void setUnbindReasonDefault(BoundServiceInfo boundServiceInfo) {
        // getClass() makes a null argument throw NullPointerException before any write; the stored
        // reason is always UNBIND_REASON_TWO, with bit 0x1 marking it present.
        boundServiceInfo.getClass();
        boundServiceInfo.unbindReason_ = UNBIND_REASON_TWO;
        boundServiceInfo.bitField0_ |= UNBIND_REASON_ONE;
    }

    public static void setBoundDurationMs(BoundServiceInfo boundServiceInfo, long boundDurationMs) {
        // Bit 0x2 marks the duration as present, so after both setters bitField0_ is 0x1 | 0x2 =
        // 3.
        boundServiceInfo.bitField0_ |= UNBIND_REASON_TWO;
        boundServiceInfo.boundDurationMs_ = boundDurationMs;
    }

    @Override
    public final Object a(int i, Object obj, Object obj2) {
        switch (o.a(i)) {
            case 2:
                return new b9(DEFAULT_INSTANCE, "", new Object[]{"bitField0_", "unbindReason_", cb.a, "boundDurationMs_"});
            case 3:
                return new BoundServiceInfo();
            case 4:
                return new x9();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(BoundServiceInfo.class);
            default:
                return null;
        }
    }
}
