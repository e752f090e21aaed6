/*
 * Keeps objects in array a, with b as the count of stored elements. The array grows when an append
 * would not fit. Flag c forces the next append to copy the array even when there is room, and that
 * copy clears c.
 */
package com.android.billingclient;

import java.util.Arrays;

/**
 * Growable array of objects.
 */
public abstract class i6 extends j6 {
  public boolean c;
  public Object[] a;

  // the last valid element is at index {@code b - 1}
  public int b;

  public i6(int initialCapacity) {
    // A negative capacity is turned into a message for e0.h, then throw null raises a
    // NullPointerException.
    if (initialCapacity < 0) {
      androidx.recyclerview.widget.e0.h(
          androidx.activity.p.b(initialCapacity, "initialCapacity cannot be negative but was: "));
      throw null;
    }

    this.a = new Object[initialCapacity];
    this.b = 0;
  }

  /**
   * Appends {@code element} to the end.
   */
  public final void a(Object element) {
    // getClass() rejects a null element with a NullPointerException.
    element.getClass();
    Object e = element;
    Object[] newElements = a;
    int oldCapacity = newElements.length;
    int minCapacity = b + 1;

    // A negative minCapacity means b + 1 overflowed.
    if (minCapacity >= 0) {
      int newCapacity = oldCapacity;
      if (minCapacity > newCapacity) {
        // Grows by half plus one. Capacity 10 becomes 16, and capacity 0 becomes 1.
        newCapacity += (newCapacity >> 1) + 1;
        // If that is still short, highestOneBit(b) << 1 is used, and a negative result from
        // overflow is clamped to Integer.MAX_VALUE.
        if (newCapacity < minCapacity) {
          newCapacity = Integer.highestOneBit(b) << 1;
        }
        if (newCapacity < 0) {
          newCapacity = Integer.MAX_VALUE;
        }
      }
      if (newCapacity > newElements.length || this.c) {
        a = Arrays.copyOf(this.a, newCapacity);
        c = false;
      }
      a[b++] = e;
    } else {
      androidx.recyclerview.widget.e0.h(
          "cannot store more than Integer.MAX_VALUE elements");
    }
  }
}
