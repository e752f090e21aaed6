/*
 * Message holding one of several alternative fields: kind_ stores the value and kindCase_ records
 * which alternative it is, with 0 meaning none is set. a(int, …) is the j5 hook that returns
 * schema data, a fresh instance, a vb or the shared default.
 */
package com.android.billingclient;

import java.util.Objects;

public final class wb extends j5 {
    public static final int c = 1;
    public static final int d = 2;
    public static final int e = 3;
    public static final int f = 4;
    public static final int g = 5;
    public static final int h = 6;
    private static final wb DEFAULT_INSTANCE = new wb();
    private Object kind_;
    private int kindCase_ = 0;

    static {
        j5.a(wb.class, DEFAULT_INSTANCE);
    }

    public static wb h() {
        return DEFAULT_INSTANCE;
    }

    public static wb i() {
        return DEFAULT_INSTANCE;
    }

    public static vb j() {
        return (vb) DEFAULT_INSTANCE.b();
    }

    public static void a(wb message, String kind) {
        message.getClass();
        Objects.requireNonNull(kind);
        // Choosing case 3 replaces whatever alternative was stored before; requireNonNull rejects
        // a null string before anything changes.
        message.kindCase_ = 3;
        message.kind_ = kind;
    }

    @Override
    public final Object a(int i, Object arg1, Object arg2) {
        switch (o.a(i)) {
            case 2:
                // b9 gets the value and case field names, followed by the classes pa and x7.
                Object[] objects = {"kind_", "kindCase_", pa.class, x7.class};
                return new b9(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new wb();
            case 4:
                return new vb();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(wb.class);
            default:
                return null;
        }
    }
}
