/*
 * Puts the Cipher in slot 2 into encrypt mode with the Key in slot 0. Any failure is swallowed and
 * the Cipher stays unset.
 */
package com.elravo.chain.sec;

import java.security.Key;

import javax.crypto.Cipher;

public class CipherInitEncryptStep extends Step {

	@Override
	public void run() {
		try {
			((Cipher)StepRegistry.slots[2]).init(Cipher.ENCRYPT_MODE, (Key)StepRegistry.slots[0]);	
		} catch (Exception e) {
		}

	}

	@Override
	protected Integer getOrder() {
		return 55;
	}

}
