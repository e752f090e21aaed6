/*
 * Animator and transition listener that drives one view's visibility. When the animation ends
 * forward, it passes the target value b to c0.b and invalidates the parent; at a reverse start it
 * passes 0. Cancellation sets f, which stops the end, a and d paths from applying visibility. g
 * sends a true or false state for the parent to androidx.work.g0.r0, and e remembers the last
 * value sent.
 */
package androidx.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

public final class j0 extends AnimatorListenerAdapter implements p {

    public final int b;
    public final boolean d;
    public boolean f = false;
    public final View a;
    public final ViewGroup c;
    public boolean e;

    /**
     * The parent is captured once here, and a null parent turns off the g calls and the
     * invalidation. Because e starts false, g(true) reaches r0 immediately whenever a parent
     * exists.
     */
    public j0(int i, View view) {
        this.a = view;
        this.b = i;
        this.c = (ViewGroup) view.getParent();
        this.d = true;
        g(true);
    }

    public final void g(boolean z) {
        ViewGroup viewGroup;
        // d is set true in the constructor, so in effect r0 runs only when z differs from e and a
        // parent exists; repeated calls with the same value are skipped.
        if (this.d && this.e != z && (viewGroup = this.c) != null) {
            this.e = z;
            androidx.work.g0.r0(viewGroup, z);
        }
    }

    @Override
    public final void a() {
        g(false);
        if (!this.f) {
            c0.b(this.a, this.b);
        }
    }

    @Override
    public final void b(r transition) {
    }

    @Override
    public final void c(r transition) {
    }

    @Override
    public final void d() {
        g(true);
        if (!this.f) {
            c0.b(this.a, 0);
        }
    }

    @Override
    public final void f(r transition) {
        transition.z(this);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.f = true;
    }

    /**
     * Reverse ends are ignored entirely, including the g(false) reset. Forward ends behave like
     * the one-argument onAnimationEnd.
     */
    @Override
    public final void onAnimationEnd(Animator animator, boolean isReverse) {
        if (!isReverse) {
            if (!this.f) {
                c0.b(this.a, this.b);
                ViewGroup viewGroup = this.c;
                if (viewGroup != null) {
                    viewGroup.invalidate();
                }
            }
            g(false);
        }
    }

    @Override
    public final void onAnimationStart(Animator animator, boolean isReverse) {
        // This ignores f, so a reverse start passes 0 even after a cancel.
        if (isReverse) {
            c0.b(this.a, 0);
            ViewGroup viewGroup = this.c;
            if (viewGroup != null) {
                viewGroup.invalidate();
            }
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        if (!this.f) {
            c0.b(this.a, this.b);
            ViewGroup viewGroup = this.c;
            if (viewGroup != null) {
                viewGroup.invalidate();
            }
        }
        g(false);
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
