/*
 * Decrypts the Base64 text in slot 3 with the Cipher in slot 2 and puts the plain bytes in slot 0.
 */
package com.elravo.chain.sec;

import javax.crypto.Cipher;

import org.apache.commons.codec.android.binary.Base64;

public class CipherDecryptStep extends Step {

	@Override
	public void run() {
		// When slot 3 is null (nothing was stored), slot 0 keeps its value, and it also keeps it
		// when decoding or the cipher fails.
		if (StepRegistry.slots[3] != null) {
			try {
				byte[] data = ((Cipher)StepRegistry.slots[2]).doFinal(Base64.decodeBase64(((String)StepRegistry.slots[3]).getBytes()));
				StepRegistry.slots[0] = data;				
			} catch (Exception e) {
			}		
		}

	}

	@Override
	protected Integer getOrder() {
		return 49;
	}

}
