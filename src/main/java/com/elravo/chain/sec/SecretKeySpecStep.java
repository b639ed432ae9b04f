/*
 * Rewraps the SecretKey in slot 0 as a SecretKeySpec over its encoded bytes under a decrypted
 * algorithm name. On failure, slot 0 keeps the original key.
 */
package com.elravo.chain.sec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeySpecStep extends Step {

	@Override
	public void run() {
		try {
			StepRegistry.slots[0] = new SecretKeySpec(((SecretKey)StepRegistry.slots[0]).getEncoded(), StringDecryptor.decrypt("Iio+"));
		} catch (Exception e) {
		}	
	}

	@Override
	protected Integer getOrder() {
		return 21;
	}

}
