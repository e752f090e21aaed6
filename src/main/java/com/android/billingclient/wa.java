/*
 * Escapes bytes and strings into readable text. Printable ASCII passes through, quotes and
 * backslash get a backslash, and other bytes become a backslash plus three octal digits. The
 * string version looks characters up in the 128-entry table a, copies unchanged runs in bulk, and
 * returns the input itself when nothing needs replacing. Any character above 127 makes it
 * re-escape the whole string from its UTF-8 bytes.
 */
package com.android.billingclient;

import java.nio.charset.StandardCharsets;

public abstract class wa {
    /**
     * Indexed by ASCII code. A null entry means the character is kept as is, so only codes 0–31,
     * 34, 39, 92 and 127 get replacements.
     */
    public static final String[] a = new String[128];

    static {
        String[] table = a;
        for (int i = 0; i <= 31; i++) {
            table[i] = String.format("", Integer.valueOf(i));
        }
        table[127] = "\\177";
        table[34] = "\\\"";
        table[39] = "\\'";
        table[92] = "\\\\";
        table[9] = "";
        table[8] = "";
        table[10] = "";
        table[13] = "";
        table[12] = "";
        table[7] = "";
        table[11] = "";
    }

    public static String a(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == 34) {
                sb.append("\\\"");
            } else if (b == 39) {
                sb.append("\\'");
            } else if (b != 92) {
                switch (b) {
                    case 7:
                        sb.append("");
                        break;
                    case 8:
                        sb.append("");
                        break;
                    case 9:
                        sb.append("");
                        break;
                    case 10:
                        sb.append("");
                        break;
                    case 11:
                        sb.append("");
                        break;
                    case 12:
                        sb.append("");
                        break;
                    case 13:
                        sb.append("");
                        break;
                    default:
                        if (b >= 32 && b <= 126) {
                            sb.append((char) b);
                        } else {
                            // Non-printable byte: three-digit octal escape
                            sb.append('\\');
                            // b is sign-extended to int, so the masks keep just 2, 3 and 3 bits.
                            // Byte 0x80 gives \200, and 127 gives \177, the same text as a[127].
                            sb.append((char) (((b >>> 6) & 3) + 48));
                            sb.append((char) (((b >>> 3) & 7) + 48));
                            sb.append((char) ((b & 7) + 48));
                        }
                        break;
                }
            } else {
                sb.append("\\\\");
            }
        }
        return sb.toString();
    }

    public static String a(String str) {
        int length = str.length();
        StringBuilder sb = null;
        int start = 0;
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            if (ch > 127) {
                // Any partial builder is dropped and the byte path redoes the whole string, so "é"
                // (UTF-8 0xC3 0xA9) comes out as \303\251.
                return a(str.getBytes(StandardCharsets.UTF_8));
            }
            String replacement = a[ch];
            if (replacement != null) {
                if (sb == null) {
                    sb = new StringBuilder(length + 16);
                }
                // Text since the last replacement is copied in one call. For a"b, the 'a' is
                // copied, then the quote's replacement, and start moves past the quote so the
                // final 'b' is added after the loop.
                if (start < i) {
                    sb.append((CharSequence) str, start, i);
                }
                sb.append(replacement);
                start = i + 1;
            }
        }
        if (sb == null) {
            return str;
        }
        if (start < length) {
            sb.append((CharSequence) str, start, length);
        }
        return sb.toString();
    }
}
