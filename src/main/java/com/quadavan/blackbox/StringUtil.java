package com.quadavan.blackbox;

/**
 * Hexadecimal text of the bytes that go to and come from the black box.
 */
public class StringUtil {

	/** Two upper-case digits a byte, no separators: {0x01, (byte) 0xF0} gives "01F0". */
	public static String toHexString(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	/** The bytes of a text of hexadecimal digit pairs, such as "01F0". */
	public static byte[] hexStringToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
