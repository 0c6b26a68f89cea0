package br.com.zenlalin.protocols.utils;

import java.security.SecureRandom;

/** Stand-in for the maker's protocol library helpers: written from this program's calls. */
public final class Utils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private Utils() {
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/** Random hex digits, e.g. 32 digits for an AES-128 key. */
	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(HEX[RANDOM.nextInt(16)]);
		}
		return sb.toString();
	}
}
