/*
 * Forwards the given visibility value straight to the view's setTransitionVisibility method.
 */
package androidx.transition;

import android.view.View;

public abstract class g0 {
    public static void a(View view, int i) {
        view.setTransitionVisibility(i);
    }
}
