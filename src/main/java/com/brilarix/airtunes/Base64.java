/*
 * Converts between byte arrays and standard Base64 text, using the 64-character alphabet with '+',
 * '/' and '=' padding. A static initializer fills the alphabet and its reverse table once. encode
 * indexes the alphabet with 6-bit groups, and decode maps each character back through the table
 * and repacks four 6-bit values into three bytes.
 */
package com.brilarix.airtunes;

public final class Base64 {
	private static final String	lineSeparator	= System.getProperty("line.separator");

	/**
	 * Translates a Base64 character to its 6-bit value, or -1 for characters outside the alphabet.
	 **/
	private static byte[]		decodeTable		= null;

	/**
	 * The 64 valid Base64 values.
	 */
	private static char[]		alphabet		= new char[64];

	static {
		int i, j, k;

		// Populate the alphabet
		j = 0;
		// Fills the alphabet in order: uppercase letters (codes 65 to 90), then lowercase (97 to
		// 122), then digits (48 to 57), so each index equals its 6-bit value.
		for (i = 0, k = 65; k <= 90; i++, k++) {
			Base64.alphabet[j++] = (char)k;
		}
		for (k = 97; k <= 122; i++, k++) {
			Base64.alphabet[j++] = (char)k;
		}
		for (k = 48; k <= 57; i++, k++) {
			Base64.alphabet[j++] = (char)k;
		}
		Base64.alphabet[j++] = '+';
		Base64.alphabet[j++] = '/';

		// Build the conversion table
		Base64.decodeTable = new byte[128];
		// The table covers codes 0 to 127, and every entry starts at -1 so that characters outside
		// the alphabet are detected in decode.
		for (i = 0; i < Base64.decodeTable.length; i++) {
			Base64.decodeTable[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			Base64.decodeTable[Base64.alphabet[i]] = (byte)i;
		}
	}

	public static byte[] decode(String s) {
		char[] inArray = s.toCharArray();
		int inLength = inArray.length;
		int iError = 0;
		int iLen = inLength;
		// Check special case
		if (iLen % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}

		// Strips trailing '=' padding so that iLen counts only data characters; an 8-character
		// input ending in '==' gives iLen 6 and oLen 6*3/4 = 4 bytes.
		while (iLen > 0 && inArray[iLen + iError - 1] == '=') {
			iLen--;
		}
		int oLen = (iLen * 3) / 4;
		byte[] outArray = new byte[oLen];
		int ip = iError;
		int iEnd = iLen + iError;
		int op = 0;
		while (ip < iEnd) {
			int i0 = inArray[ip++];
			int i1 = inArray[ip++];
			// A final group of two or three characters is completed with 'A', whose value is 0, so
			// the missing bits are zero.
			int i2 = ip < iEnd ? inArray[ip++] : 'A';
			int i3 = ip < iEnd ? inArray[ip++] : 'A';
			// Checked before indexing because decodeTable has only 128 entries.
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int b0 = Base64.decodeTable[i0];
			int b1 = Base64.decodeTable[i1];
			int b2 = Base64.decodeTable[i2];
			int b3 = Base64.decodeTable[i3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			outArray[op++] = (byte)o0;
			// Bytes past oLen come only from padded positions and are dropped.
			if (op < oLen) {
				outArray[op++] = (byte)o1;
			}
			if (op < oLen) {
				outArray[op++] = (byte)o2;
			}
		}
		return outArray;
	}

	/**
	 * Encodes the bytes as Base64 characters, padded with '='.
	 */
	public static char[] encode(byte[] data) {
		int aLen = data.length;

		// For 5 input bytes there is one full group with 2 bytes left over, and resultLen is
		// 4*(7/3) = 8 characters with one '=' pad.
		int numFullGroups = aLen / 3;
		int numBytesInPartialGroup = aLen - 3 * numFullGroups;
		int resultLen = 4 * ((aLen + 2) / 3);
		char[] result = new char[resultLen];

		int inCursor = 0;
		int outCursor = 0;
		int i = 0;

		// Translate all full groups from byte array elements to Base64
		while (i < numFullGroups) {
			int byte0 = data[inCursor++] & 0xff;
			int byte1 = data[inCursor++] & 0xff;
			int byte2 = data[inCursor++] & 0xff;
			result[outCursor++] = Base64.alphabet[byte0 >>> 2];
			result[outCursor++] = Base64.alphabet[(byte0 << 4) & 0x3f | (byte1 >>> 4)];
			result[outCursor++] = Base64.alphabet[(byte1 << 2) & 0x3f | (byte2 >>> 6)];
			result[outCursor++] = Base64.alphabet[byte2 & 0x3f];
			i++;
		}
		// Translate partial group if present
		if (numBytesInPartialGroup != 0) {
			int byte0 = data[inCursor++] & 0xff;
			result[outCursor++] = Base64.alphabet[byte0 >>> 2];
			if (numBytesInPartialGroup == 1) {
				result[outCursor++] = Base64.alphabet[(byte0 << 4) & 0x3f];
				result[outCursor++] = '=';
				result[outCursor++] = '=';
			}
			else {
				int byte1 = data[inCursor++] & 0xff;
				result[outCursor++] = Base64.alphabet[(byte0 << 4) & 0x3f | (byte1 >>> 4)];
				result[outCursor++] = Base64.alphabet[(byte1 << 2) & 0x3f];
				result[outCursor++] = '=';
			}
		}
		return result;
	}

}
