/*
 * Performs a compare-and-swap on an object field through Unsafe, retrying while the field still
 * holds expect and returning false once another value appears.
 */
package com.android.billingclient;

import sun.misc.Unsafe;

public abstract class j {

  public static boolean a(
      Unsafe unsafe, n object, long offset, Object expect, Object update) {
    do {
      if (unsafe.compareAndSwapObject(object, offset, expect, update)) {
        return true;
      }
    } while (unsafe.getObject(object, offset) == expect
        || unsafe.getObject(object, offset) == expect);
    return false;
  }
}
