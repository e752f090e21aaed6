/*
 * Holds a ga field map a and a b_3 flag, and writes single tagged values using the tag layout of
 * the protobuf wire format. The static a(...) picks the encoding from the field type's ordinal:
 * the tag first, then fixed-width bits, varint-style numbers, length-prefixed bytes, strings or
 * messages, or start and end markers for groups. Instances compare and hash by their map. a() does
 * its work once per instance and sets flags so that repeat calls return early.
 */
package com.android.billingclient;

public final class w4 {
    public static final int c;
    public boolean b_3;
    public final ga a;

    static {
        c = 0;
        new w4(0);
    }

    public w4(int i) {
        a = new ga();
        a();
        // The second call returns at once because the first one sets b_3.
        a();
    }

    // Writes one tagged field value, choosing the encoding by field type.
    public static void a(e4 output, dc fieldType, int fieldNumber, Object value) throws d4 {
        // Groups carry no length. The body is bracketed by a start tag with wire type 3 and an end
        // tag with wire type 4, so field 1 writes 11 and then 12.
        if (fieldType == dc.GROUP) {
            p message = (p) value;
            output.getClass();
            c4 coded = (c4) output;
            int tag = fieldNumber << 3;
            coded.e(tag | 3);
            ((j5) message).a(output);
            coded.e(tag | 4);
            return;
        }
        int wireType = fieldType.b;
        c4 coded = (c4) output;
        // Every other type writes one tag: the field number shifted left 3 bits, ORed with the
        // type's wire type b. Field 2 with wire type 0 gives 16.
        coded.e(fieldNumber << 3 | wireType);
        switch (fieldType.ordinal()) {
            case 0:
                // Ordinals 0 and 1 write the raw IEEE bits, so NaN payloads are kept.
                output.c(Double.doubleToRawLongBits(((Double) value).doubleValue()));
                return;
            case 1:
                output.c(Float.floatToRawIntBits(((Float) value).floatValue()));
                return;
            case 2:
                output.d(((Long) value).longValue());
                return;
            case 3:
                output.d(((Long) value).longValue());
                return;
            case 4:
                output.d(((Integer) value).intValue());
                return;
            case 5:
                output.c(((Long) value).longValue());
                return;
            case 6:
                output.c(((Integer) value).intValue());
                return;
            case 7:
                output.a((byte) (((Boolean) value).booleanValue() ? 1 : 0));
                return;
            case 8:
                // A q3 byte string is written as its size followed by its bytes; any other value
                // must be a String.
                if (value instanceof q3) {
                    q3 bytes = (q3) value;
                    coded.e(bytes.size());
                    bytes.a(coded);
                    return;
                }
                output.a((String) value);
                return;
            case 9:
                ((j5) (p) value).a(output);
                return;
            case 10: {
                // A nested message is length-prefixed. Its size from a(null) is written before its
                // body, so a reader can skip the message as a whole.
                j5 message = (j5) (p) value;
                coded.e(message.a((p9) null));
                message.a(coded);
                return;
            }
            case 11: {
                if (value instanceof q3) {
                    q3 bytes = (q3) value;
                    coded.e(bytes.size());
                    bytes.a(coded);
                    return;
                }
                byte[] array = (byte[]) value;
                int length = array.length;
                coded.e(length);
                coded.a(array, 0, length);
                return;
            }
            case 12:
                output.e((Integer) value);
                return;
            case 13:
                // Enum values may arrive as w6 constants or as bare Integers; in both cases only
                // the number is written.
                if (value instanceof w6) {
                    output.d(((w6) value).a());
                    return;
                }
                output.d(((Integer) value).intValue());
                return;
            case 14:
                output.c(((Integer) value).intValue());
                return;
            case 15:
                output.c(((Long) value).longValue());
                return;
            case 16:
                // Ordinals 16 and 17 pass the value through e4.b before writing it.
                output.e(e4.b(((Integer) value).intValue()));
                return;
            case 17:
                output.d(e4.b(((Long) value).longValue()));
                return;
            // An unlisted ordinal leaves only the tag written.
            default:
                return;
        }
    }

    @Override
    public final Object clone() {
        // The copy starts with an empty map; when this instance's map has no entries, the copy is
        // returned as is.
        w4 copy = new w4();
        ga fields = this.a;
        fields.b();
        if (fields.b_3 > 0) {
            this.a.b(0);
            throw null;
        }
        return copy;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof w4)) {
            return false;
        }
        w4 other = (w4) obj;
        ga fields = this.a;
        ga otherFields = other.a;
        fields.b();
        // Sizes and key sets must match before entries are looked at; two empty maps end up equal.
        int size = fields.b_3;
        otherFields.b();
        if (size != otherFields.b_3) {
            return false;
        }
        if (!fields.keySet().equals(otherFields.keySet())) {
            return false;
        }
        ga entries = ((fa) fields.entrySet()).a;
        int f = ga.f;
        entries.b();
        if (entries.b_3 > 0) {
            entries.b();
            if (entries.b_3 > 0) {
                v4.a(entries.a[0]);
                throw null;
            }
            com.google.gson.internal.b.p();
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash comes from the map alone, consistent with equals comparing only the maps.
        return this.a.hashCode();
    }

    public w4() {
        a = new ga();
    }

    /**
     * Does its work at most once per instance: after it sets the map's c flag and b_3, later calls
     * return at the first check.
     */
    public final void a() {
        if (this.b_3) {
            return;
        }
        ga fields = this.a;
        fields.b();
        int size = fields.b_3;
        ga map = this.a;
        if (size > 0) {
            map.b(0);
            throw null;
        }
        if (!map.c) {
            map.b();
            Object[] entries = map.a;
            if (entries != null && map.b_3 > 0) {
                v4.a(entries[0]);
                throw null;
            }
            map.c = true;
        }
        this.b_3 = true;
    }
}
