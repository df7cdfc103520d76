/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lower-case hex digits.
 */
package cn.dradaria.framework.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String encrypt(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder builder = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking each nibble with 0xf keeps a negative byte from sign-extending; e.g. byte -1
			// (0xff) gives "f" then "f".
			builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return builder.toString();
	}

}
