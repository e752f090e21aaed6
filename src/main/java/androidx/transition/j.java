/*
 * Listener that keeps one view and a list of views. When f fires, it removes itself with z, hides
 * the single view and shows every view in the list.
 */
package androidx.transition;

import android.view.View;

import java.util.ArrayList;

public final class j implements p {
    public final View a;
    public final ArrayList b;

    public j(View view, ArrayList arrayList) {
        this.a = view;
        this.b = arrayList;
    }

    @Override // androidx.transition.p
    public final void a() {
    }

    /**
     * Passes this listener to the transition's z and then a, in that order; this class does
     * nothing else on b.
     */
    @Override // androidx.transition.p
    public final void b(r transition) {
        transition.z(this);
        transition.a(this);
    }

    @Override // androidx.transition.p
    public final void c(r transition) {
    }

    @Override // androidx.transition.p
    public final void d() {
    }

    @Override // androidx.transition.p
    public final void f(r transition) {
        transition.z(this);
        // 8 is View.GONE and 0 is View.VISIBLE. An empty list leaves only the hide step.
        this.a.setVisibility(8);
        ArrayList arrayList = this.b;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ((View) arrayList.get(i)).setVisibility(0);
        }
    }
}
