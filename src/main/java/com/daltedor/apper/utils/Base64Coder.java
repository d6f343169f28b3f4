/*
 * Encodes bytes as Base64 characters on a single line, using NO_WRAP so no line breaks are added.
 */
package com.daltedor.apper.utils;

import android.util.Base64;

public class Base64Coder {
	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
