/*
 * Provides an entry-set view over the l9 map d, with entries array e and count f. Iteration and
 * array copying both use the list returned by a(), and f() supplies an h9 over this set.
 */
package com.android.billingclient;

import java.util.Iterator;
import java.util.Map;

public final class i9 extends s6 {

  public final transient l9 d;
  public final transient Object[] e;
  public final transient int f;

  public i9(l9 map, Object[] entries, int length) {
    this.d = map;
    this.e = entries;
    this.f = length;
  }

  @Override
  public final n6 f() {
    return new h9(this);
  }

  @Override
  public final boolean contains(Object object) {
    if (object instanceof Map.Entry) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
      Object k = entry.getKey();
      Object v = entry.getValue();
      // Checking v != null first means an entry with a null value never matches, even for a key
      // that d does not contain.
      if (v != null && v.equals(d.get(k))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int a(Object[] dst) {
    return a().a(dst);
  }

  @Override
  public final Iterator iterator() {
    return a().listIterator(0);
  }

  @Override
  public final int size() {
    return f;
  }
}
