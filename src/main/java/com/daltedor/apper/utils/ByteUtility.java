package com.daltedor.apper.utils;

public class ByteUtility {
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Turns text written two digits a byte in the given radix (16 for hex) back into bytes.
	 */
	public static byte[] toBytes(String digits, int radix) {
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), radix);
		}
		return bytes;
	}
}
