/*
 * Holds three flags and two object slots whose use is fixed by the constructor. Built with no
 * arguments, it collects boolean flags and a set, and a() turns them into a d; built with a prefs
 * source and key, e() writes a boolean to that source's SharedPreferences and caches it in c.
 */
package androidx.work;

import android.content.SharedPreferences;

import com.google.android.gms.measurement.internal.x0;

import java.util.LinkedHashSet;
import java.util.Set;

public final class b {
    public boolean b;
    public boolean c;
    public final Object d;
    public final Object e;
    public boolean a;

    public b() {
        this.d = new androidx.work.impl.utils.g(null);
        this.e = new LinkedHashSet<>();
    }

    /**
     * Works only on an instance from the no-argument constructor, since d and e are cast to those
     * types. Setter c fills the fourth argument of d, b the fifth, d the sixth.
     */
    public final d a() {
        Set set = kotlin.collections.k.d1((LinkedHashSet) this.e);
        androidx.work.impl.utils.g request = (androidx.work.impl.utils.g) this.d;
        boolean requiresCharging = this.a;
        boolean requiresBatteryNotLow = this.b;
        boolean requiresStorageNotLow = this.c;
        return new d(request, v.NOT_REQUIRED, false, requiresCharging, requiresBatteryNotLow, requiresStorageNotLow, -1L, -1L, set);
    }

    public final void b() {
        this.b = true;
    }

    public final void c() {
        this.a = true;
    }

    public final void d() {
        this.c = true;
    }

    // Persists the flag under the key held in d and keeps it in c.
    public final void e(boolean value) {
        SharedPreferences.Editor edit = ((x0) this.e).Q().edit();
        edit.putBoolean((String) this.d, value);
        edit.apply();
        // The field changes after apply(), whose disk write may still be pending.
        this.c = value;
    }

    public b(x0 prefsSource, String key, boolean value) {
        this.e = prefsSource;
        com.google.android.gms.common.internal.c0.d(key);
        this.d = key;
        this.a = value;
    }
}
