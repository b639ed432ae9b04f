/*
 * Puts the Cipher in slot 2 into decrypt mode with the Key in slot 0. Any failure is swallowed, so
 * a later doFinal runs on a Cipher that was never set up.
 */
package com.elravo.chain.sec;

import java.security.Key;

import javax.crypto.Cipher;

public class CipherInitDecryptStep extends Step {

	@Override
	public void run() {
		try {
			((Cipher)StepRegistry.slots[2]).init(Cipher.DECRYPT_MODE, (Key)StepRegistry.slots[0]);	
		} catch (Exception e) {
		}	
	}

	@Override
	protected Integer getOrder() {
		return 57;
	}

}
