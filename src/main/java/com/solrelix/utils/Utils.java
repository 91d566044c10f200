/*
 * Converts between byte arrays and upper-case hex text, two characters per byte.
 */
package com.solrelix.utils;

/**
 * 地锁指令报文的十六进制编解码
 */
public class Utils {
	private static final String HEX = "0123456789ABCDEF";

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking after the shift drops the sign-extended bits, so a byte of -1 becomes "FF".
			sb.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	public static byte[] hex2Bytes1(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
