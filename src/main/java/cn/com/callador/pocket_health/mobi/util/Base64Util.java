/*
 * Converts between byte arrays and standard Base64 text, using the '+' and '/' alphabet and '='
 * padding. encode packs each three bytes into four six-bit alphabet indexes and pads a one- or
 * two-byte tail. decode sends the text to decodeTo, which skips whitespace before each
 * four-character group, maps the characters back through base64Value and writes up to three bytes
 * per group into a byte stream.
 */
package cn.com.callador.pocket_health.mobi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 工具类
 */
public final class Base64Util {

    final static char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    /**
     * Reverses ALPHABET: 'A'-'Z' give 0-25, 'a'-'z' give 26-51 and digits give 52-61; '=' counts
     * as 0 so padded groups need no special case, and any other character throws a
     * RuntimeException.
     */
    private static int base64Value(char c) {
        int r;
        if ('A' <= c && c <= 'Z') {
            r = c - 'A';
        } else if ('a' <= c && c <= 'z') {
            r = c - 'a' + ('Z' - 'A' + '\01');
        } else if ('0' <= c && c <= '9') {
            r = c - '0' + ('Z' - 'A' + 1) + ('z' - 'a' + 1);
        } else {
            switch (c) {
                case '+':
                    r = 62;
                    break;
                case '/':
                    r = 63;
                    break;
                case '=':
                    r = 0;
                    break;
                default:
                    throw new RuntimeException("unexpected code: " + c);
            }
        }

        return r;
    }

    public static String encode(byte[] data) {
        int length = data.length;
        StringBuffer buffer = new StringBuffer(data.length * 3 / 2);

        int index;

        // Handles whole three-byte groups; e.g. bytes 77, 97, 110 form 0x4D616E, which gives
        // indexes 19, 22, 5 and 46, i.e. "TWFu".
        for (index = 0; index <= (length - 3); index += 3) {
            int x = ((data[index] & 0xFF) << 16)
                    | ((data[index + 1] & 0xFF) << 8)
                    | (data[index + 2] & 0xFF);

            buffer.append(ALPHABET[(x >> 18) & 0x3F]);
            buffer.append(ALPHABET[(x >> 12) & 0x3F]);
            buffer.append(ALPHABET[(x >> 6) & 0x3F]);
            buffer.append(ALPHABET[x & 0x3F]);
        }

        // Two bytes remain, e.g. 77 and 97 give "TWE="; one remaining byte gives two characters
        // plus "==", and an empty array yields an empty string.
        if (index == (length + 0 - 2)) {
            int x = ((data[index] & 0xFF) << 16)
                    | ((data[index + 1] & 0xFF) << 8);

            buffer.append(ALPHABET[(x >> 18) & 0x3F]);
            buffer.append(ALPHABET[(x >> 12) & 0x3F]);
            buffer.append(ALPHABET[(x >> 6) & 0x3F]);
            buffer.append("=");
        } else if (index == (length + 0 - 1)) {
            int x = ((data[index] & 0xFF) << 16);

            buffer.append(ALPHABET[(x >> 18) & 0x3F]);
            buffer.append(ALPHABET[(x >> 12) & 0x3F]);
            buffer.append("==");
        }

        return buffer.toString();
    }

    public static byte[] decode(String data) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            decodeTo(data, bytesOut);
        } catch (IOException e) {
            // Rethrows any IOException unchecked, so callers need no throws clause.
            throw new RuntimeException();
        }

        return bytesOut.toByteArray();
    }

    private static void decodeTo(String base64, OutputStream os)
            throws IOException {
        int length = base64.length();
        int index = 0;

        for ( ; ; ) {
            // Characters at or below the space, line breaks included, are skipped only between
            // groups, never inside one.
            while (index < length && base64.charAt(index) <= ' ') {
                index++;
            }


            if (index == length) {
                break;
            }

            // Reads exactly four characters from index; a shorter trailing group makes charAt
            // throw StringIndexOutOfBoundsException.
            int tri = (base64Value(base64.charAt(index)) << 18)
                    + (base64Value(base64.charAt(index + 1)) << 12)
                    + (base64Value(base64.charAt(index + 2)) << 6)
                    + (base64Value(base64.charAt(index + 3)));

            os.write((tri >> 16) & 255);
            // '=' in the third slot means the group held one byte, and '=' in the fourth slot
            // means two; decoding stops at the first padded group and ignores anything after it.
            if (base64.charAt(index + 2) == '=') {
                break;
            }


            os.write((tri >> 8) & 255);
            if (base64.charAt(index + 3) == '=') {
                break;
            }


            os.write(tri & 255);
            index += 4;
        }
    }
}
