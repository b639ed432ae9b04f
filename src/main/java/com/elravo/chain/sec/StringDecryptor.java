/*
 * Recovers a stored string by Base64-decoding it and XORing the bytes with Signer's class name as
 * the key.
 */
package com.elravo.chain.sec;

import com.elravo.fzmobile.fzsecurity.Signer;

public class StringDecryptor {
	public static String decrypt(String encoded) {
		return XorCodec.decryptBase64(encoded, Signer.class.getName());
	}
}
