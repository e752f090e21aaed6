/*
 * Finds the Unsafe instance by scanning Unsafe's declared fields. Each field is made accessible
 * and read statically, and the first value that is an Unsafe is returned; if none is, the result
 * is null. run() only calls a(), which lets it serve as a PrivilegedExceptionAction.
 */
package com.android.billingclient;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

/** An action that looks up the {@code Unsafe} instance through reflection. */
public final class ib implements PrivilegedExceptionAction {

  public static Unsafe a() throws IllegalAccessException {
    Unsafe unsafe;
    Field[] fields = Unsafe.class.getDeclaredFields();

    for (Field field : fields) {
      field.setAccessible(true);
      Class<?> type = Unsafe.class;
      Object x = field.get(null);
      if (type.isInstance(x)) {
        return Unsafe.class.cast(x);
      }
    }
    unsafe = null;
    return unsafe;
  }

  @Override
  public final Object run() throws IllegalAccessException {
    Unsafe unsafe;
    unsafe = a();
    return unsafe;
  }
}
