/*
 * Message type with no fields. It registers one shared default instance with j5 at class load, and
 * a(int, Object, Object) returns a b9 with a null field array, a fresh instance, a y2 builder or
 * that default.
 */
package com.android.billingclient;

public final class EmptyMessage extends j5 {
    private static final EmptyMessage DEFAULT_INSTANCE;

    static {
        EmptyMessage defaultInstance = new EmptyMessage();
        DEFAULT_INSTANCE = defaultInstance;
        j5.a(EmptyMessage.class, defaultInstance);
    }

    public static EmptyMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Hands back the shared default itself rather than a new object.
     */
    public static EmptyMessage newBuilderInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object a(int i, Object obj, Object obj2) {
        switch (o.a(i)) {
            case 2:
                return new b9(DEFAULT_INSTANCE, "", null);
            case 3:
                return new EmptyMessage();
            case 4:
                return new y2();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(EmptyMessage.class);
            default:
                return null;
        }
    }
}
