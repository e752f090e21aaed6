/*
 * Listener that holds an m instance and two objects, each paired with a view list. On b it calls
 * m.s for each object that is non-null, passing that object's list and null; on f it passes itself
 * to the transition's z.
 */
package androidx.transition;

import java.util.ArrayList;

public final class k extends s {

    public final Object a;
    public final ArrayList b;
    public final Object c;
    public final m e;
    public final ArrayList d;

    public k(m impl, Object first, ArrayList firstViews, Object second, ArrayList secondViews) {
        this.e = impl;
        this.a = first;
        this.b = firstViews;
        this.c = second;
        this.d = secondViews;
    }

    @Override
    public final void b(r transition) {
        m impl = this.e;
        Object obj = this.a;
        if (obj != null) {
            // A null first object skips only its own call, and the second object is still
            // processed.
            impl.s(obj, this.b, null);
        }
        Object obj2 = this.c;
        if (obj2 != null) {
            impl.s(obj2, this.d, null);
        }
    }

    @Override
    public final void f(r transition) {
        transition.z(this);
    }
}
