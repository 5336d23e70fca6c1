/*
 * Turns a string of hex digit pairs into bytes, one byte per pair, and builds a String from them
 * using the platform charset.
 */
package com.brilarix.airtunes.android;

public final class HexDecoder {
    static String hexToString(String str) {
        // Expects an even length; with an odd length, substring fails on the last digit.
        byte[] bArr = new byte[(str.length() / 2)];
        for (int i = 0; i < str.length(); i += 2) {
            bArr[i / 2] = Byte.valueOf(str.substring(i, i + 2), 16).byteValue();
        }
        return new String(bArr);
    }
}
