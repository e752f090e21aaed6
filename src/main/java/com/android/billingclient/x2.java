/*
 * Message with a response code, debug text, reason, additional details, a sub-response code and an
 * initialize retry count, with presence tracked per field in bitField0_. Each static setter stores
 * one field and ORs in its bit. Overloads are told apart by their argument types.
 */
package com.android.billingclient;

import java.util.Objects;

public final class x2 extends j5 {
    public static final int c = 1;
    public static final int d = 2;
    public static final int e = 4;
    public static final int f = 5;
    public static final int g = 7;
    public static final int h = 8;
    private static final x2 DEFAULT_INSTANCE = new x2();
    private int bitField0_;
    private int initializeRetryAttemptCount_;
    private int onPurchasesUpdatedSubResponseCode_;
    private int reason_;
    private int responseCode_;
    private String debugMessage_ = "";
    private String additionalDetails_ = "";

    static {
        j5.a(x2.class, DEFAULT_INSTANCE);
    }

    public static void b(x2 message, String additionalDetails) {
        message.getClass();
        // requireNonNull, together with the initializers, keeps both string fields non-null.
        Objects.requireNonNull(additionalDetails);
        // Bits by field: responseCode 1, debugMessage 2, reason 4, additionalDetails 8,
        // sub-response code 16, retry count 32. Setting the response code and the additional
        // details leaves bitField0_ at 9.
        message.bitField0_ |= 8;
        message.additionalDetails_ = additionalDetails;
    }

    public static void c(x2 message, int initializeRetryAttemptCount) {
        message.bitField0_ |= 32;
        message.initializeRetryAttemptCount_ = initializeRetryAttemptCount;
    }

    public static x2 h() {
        return DEFAULT_INSTANCE;
    }

    public static u2 i() {
        return (u2) DEFAULT_INSTANCE.b();
    }

    @Override
    public final Object a(int i, Object arg1, Object arg2) {
        switch (o.a(i)) {
            case 2:
                // Names follow the field order handed to b9, with v2.a placed after reason_ as its
                // paired object.
                Object[] objects = {"bitField0_", "responseCode_", "debugMessage_", "reason_", v2.a,
                        "additionalDetails_", "onPurchasesUpdatedSubResponseCode_", "initializeRetryAttemptCount_"};
                return new b9(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new x2();
            case 4:
                return new u2();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(x2.class);
            default:
                return null;
        }
    }

    public static void b(x2 message, int onPurchasesUpdatedSubResponseCode) {
        message.bitField0_ |= 16;
        message.onPurchasesUpdatedSubResponseCode_ = onPurchasesUpdatedSubResponseCode;
    }

    public static void a(x2 message, w2 reason) {
        message.getClass();
        // Stores the w2 constant's code a, not the constant itself.
        message.reason_ = reason.a;
        message.bitField0_ |= 4;
    }

    public static void a(x2 message, int responseCode) {
        message.bitField0_ |= 1;
        message.responseCode_ = responseCode;
    }

    public static void a(x2 message, String debugMessage) {
        message.getClass();
        Objects.requireNonNull(debugMessage);
        message.bitField0_ |= 2;
        message.debugMessage_ = debugMessage;
    }
}
