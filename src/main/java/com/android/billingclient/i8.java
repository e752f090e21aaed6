/*
 * Implements p9 around the stored message info a. Equality and hash delegate to the fb set in
 * j5.b. The size method sums per-entry sizes and caches the total in fb.d. The remaining
 * per-message methods end by throwing the result of androidx.work.a0.g(message). Before that, b
 * clears the set's e flag, and the byte-range method replaces the shared fb.f with a fresh set.
 */
package com.android.billingclient;

/** Message schema whose size, hash and equality are computed from the unknown fields only. */
public final class i8 implements p9 {
  public final p a;

  public i8(p messageInfo) {
    this.a = messageInfo;
  }

  @Override
  public final boolean a(Object message) {
    throw androidx.work.a0.g(message);
  }

  @Override
  public final void a(Object message, f4 writer) {
    throw androidx.work.a0.g(message);
  }

  @Override
  public final void b(Object message) {
    fb unknowns = ((j5) message).b;
    if (unknowns.e) {
      unknowns.e = false;
    }
    throw androidx.work.a0.g(message);
  }

  @Override
  public final void a(Object message, byte[] data, int position, int endPosition, n1 registers) {
    j5 m = (j5) message;
    // An identity check against the shared fb.f: that instance is swapped for a new fb with 8
    // slots in each array.
    if (m.b == fb.f) {
      m.b = new fb(
          0, new int[8], new Object[8], true);
    }
    throw androidx.work.a0.g(message);
  }

  @Override
  public final boolean a(j5 first, j5 second) {
    if (!first.b.equals(second.b)) {
      return false;
    }
    return true;
  }

  @Override
  public final int b(j5 message) {
    return message.b.hashCode();
  }

  // Serialized size of the unknown fields, cached in the field set after the first computation.
  @Override
  public final int a(j5 message) {
    fb unknowns = message.b;
    int size = unknowns.d;
    // The value -1 marks the size as not yet computed, and any other value is returned from the
    // cache.
    if (size != -1) {
      return size;
    }
    size = 0;
    for (int i = 0; i < unknowns.a; i++) {
      // The field number is the tag shifted right by 3, so tag 26 gives field 3.
      int fieldNumber = unknowns.b[i] >>> 3;
      q3 value = (q3) unknowns.c[i];
      int tagSize = e4.a(8) << 1;
      int headerSize = b4.a(fieldNumber, e4.a(16), tagSize);
      size += e4.a(3, value) + headerSize;
    }
    unknowns.d = size;
    return size;
  }

  @Override
  public final j5 a() {
    if (a instanceof j5) {
      return ((j5) a).f();
    }

    h5 builder =
        (h5) ((j5) a).a(5, null, null);
    j5 message = builder.b;
    // The builder's message is returned as is when c() is false; otherwise d() is called on it
    // first.
    if (!message.c()) {
      return message;
    }
    message.d();
    return builder.b;
  }

  @Override
  public final void a(Object message, Object other) {
    q9.a(message, other);
  }
}
