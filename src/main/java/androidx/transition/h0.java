/*
 * Each method tries one View operation, which is either delegated through f0, e0 or g0 or done
 * with reflection. If the runtime throws NoSuchMethodError, the method clears its own static flag
 * so that later calls skip the attempt and do nothing. The four flags are static, so every
 * instance shares them. Visibility on API 28 takes another path: the private mViewFlags field is
 * looked up by reflection once, cached in the superclass statics, and written directly.
 */
package androidx.transition;

import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public class h0 extends com.google.android.gms.dynamite.h {
    /**
     * j, k, l and m start true and are each cleared after the first NoSuchMethodError from J0, K0,
     * H0 and I0 respectively.
     */
    public static boolean j = true;
    public static boolean k = true;
    public static boolean l = true;
    public static boolean m = true;

    public void H0(View view, int i, int i2, int i3, int i4) {
        if (l) {
            try {
                f0.a(view, i, i2, i3, i4);
            } catch (NoSuchMethodError unused) {
                l = false;
            }
        }
    }

    public void I0(View view, int i) {
        if (Build.VERSION.SDK_INT == 28) {
            // The superclass flag i records that the lookup was already tried, so a missing field
            // logs only once and is then left null.
            if (!com.google.android.gms.dynamite.h.i) {
                try {
                    Field declaredField = View.class.getDeclaredField("mViewFlags");
                    com.google.android.gms.dynamite.h.h_2 = declaredField;
                    declaredField.setAccessible(true);
                } catch (NoSuchFieldException unused) {
                    Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
                }
                com.google.android.gms.dynamite.h.i = true;
            }
            Field field = com.google.android.gms.dynamite.h.h_2;
            if (field != null) {
                try {
                    // Masking with -13 clears the bits worth 4 and 8 before OR-ing in i; for
                    // example, flags 13 become 1, and with i = 8 the result is 9.
                    field.setInt(view, i | ((field.getInt(view)) & (-13)));
                } catch (IllegalAccessException unused2) {
                }
            }
        } else if (m) {
            try {
                g0.a(view, i);
            } catch (NoSuchMethodError unused3) {
                m = false;
            }
        }
    }

    public void J0(View view, Matrix matrix) {
        if (j) {
            try {
                e0.b(view, matrix);
            } catch (NoSuchMethodError unused) {
                j = false;
            }
        }
    }

    public void K0(ViewGroup viewGroup, Matrix matrix) {
        if (k) {
            try {
                e0.c(viewGroup, matrix);
            } catch (NoSuchMethodError unused) {
                k = false;
            }
        }
    }
}
