/*
 * Holds a product id of type a7 that starts as v8.e, a package name that starts empty and a
 * purchase state, with presence bits in bitField0_. The class has no setters; instances come only
 * from the default or from a(int, Object, Object).
 */
package com.android.billingclient;

public final class PurchaseDetails extends j5 {
    private static final PurchaseDetails DEFAULT_INSTANCE;
    private int bitField0_;
    private a7 productId_ = v8.e;
    private String packageName_ = "";
    private int purchaseState_;
    public static final int PURCHASE_STATE_ONE = 1;
    public static final int PURCHASE_STATE_TWO = 2;
    public static final int PURCHASE_STATE_THREE = 3;

    static {
        PurchaseDetails defaultInstance = new PurchaseDetails();
        DEFAULT_INSTANCE = defaultInstance;
        j5.a(PurchaseDetails.class, defaultInstance);
    }

    public static PurchaseDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object a(int i, Object obj, Object obj2) {
        switch (o.a(i)) {
            case 2:
                // The fields are listed as productId_, purchaseState_ and packageName_, which
                // differs from declaration order; b9 receives this array order.
                return new b9(DEFAULT_INSTANCE, "", new Object[]{"bitField0_", "productId_", "purchaseState_", "packageName_"});
            case 3:
                return new PurchaseDetails();
            case 4:
                return new x8();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(PurchaseDetails.class);
            default:
                return null;
        }
    }
}
