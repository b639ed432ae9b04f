/*
 * Creates a Cipher for a decrypted transformation name and stores it in slot 2. On failure, slot 2
 * keeps whatever it held before.
 */
package com.elravo.chain.sec;

import javax.crypto.Cipher;

public class CipherStep extends Step {

	@Override
	public void run() {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(StringDecryptor.decrypt("Iio+"));
			StepRegistry.slots[2] = cipher;	
		} catch (Exception e) {
		}
		
	}

	@Override
	protected Integer getOrder() {
		return 67;
	}

}
