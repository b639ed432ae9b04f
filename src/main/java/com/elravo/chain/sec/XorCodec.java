/*
 * Applies a repeating-key XOR to string bytes, optionally wrapped in Base64. encryptBase64 and
 * decryptBase64 undo each other, as do xorToString and xorDecode, because XOR with the same key is
 * its own inverse. Every conversion uses the platform default charset.
 */
package com.elravo.chain.sec;

import org.apache.commons.codec.android.binary.Base64;

public class XorCodec {

	/**
	 * Returns XOr Encrypted value in BASE64 
	 */
	public static String encryptBase64(String originalString, String consumerKey) {
		byte[] hashed = xorBytes(originalString.getBytes(), consumerKey.getBytes());
		return toBase64(hashed);
	}

	private static String toBase64(byte[] hashed) {
		// Removes any whitespace, such as line breaks a chunked encoder would insert.
		return new String(Base64.encodeBase64(hashed)).replaceAll("\\s", "");
	}	

	private static byte[] fromBase64(String hashed) {
		return Base64.decodeBase64(hashed.getBytes());
	}
	
	/**
	 * Pairs input byte i with key byte i % key length, so key "ab" over 5 bytes uses a,b,a,b,a.
	 * Output length equals input length, and an empty key throws ArithmeticException.
	 */
	private static byte[] xorBytes(byte[] original, byte[] consumerKey) {
		byte[] hashed = new byte[original.length];
		for (int i = 0; i < original.length; i++) {
			hashed[i] = (byte) (original[i] ^ consumerKey[i % consumerKey.length]);
		}
		return hashed;
	}

	public static String xorToString(String originalString, String consumerKey) {
		return new String(xorBytes(originalString.getBytes(), consumerKey.getBytes()));
	}
	
	public static String decryptBase64(String encBase64, String consumerKey) {
		return new String(xorBytes(fromBase64(encBase64), consumerKey.getBytes()));
	}

	public static String xorDecode(String originalString, String consumerKey) {
		return new String(xorBytes(originalString.getBytes(), consumerKey.getBytes()));
	}
	
}
