/*
 * Overrides the h0 methods with direct calls to the View platform methods. No flags, reflection or
 * NoSuchMethodError handling are involved, so none of the h0 fallback paths run on this class. It
 * also supplies getting and setting of transition alpha.
 */
package androidx.transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

public final class i0 extends h0 {
    @Override
    public final void H0(View view, int i, int i2, int i3, int i4) {
        view.setLeftTopRightBottom(i, i2, i3, i4);
    }

    @Override
    public final void I0(View view, int i) {
        view.setTransitionVisibility(i);
    }

    @Override
    public final void J0(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public final float K(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public final void K0(ViewGroup viewGroup, Matrix matrix) {
        viewGroup.transformMatrixToLocal(matrix);
    }

    @Override
    public final void x0(View view, float f) {
        view.setTransitionAlpha(f);
    }
}
