package com.elravo.chain.sec;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

public class AesKeyGenStep extends Step {

	@Override
	public void run() {
		KeyGenerator kgen;
		try {
			kgen = KeyGenerator.getInstance(StringDecryptor.decrypt("Iio+"));
			// Needs a SecureRandom in slot 0; a seeded generator makes the 128-bit key repeatable.
			kgen.init(128, (SecureRandom)StepRegistry.slots[0]);
			StepRegistry.slots[0] = kgen.generateKey();
		} catch (Exception e) {
			// Without a key the chain stops here instead of going on with a non-key in slot 0.
			throw new IllegalStateException(e);
		}	
	}

	@Override
	protected Integer getOrder() {
		return 66;
	}

}
