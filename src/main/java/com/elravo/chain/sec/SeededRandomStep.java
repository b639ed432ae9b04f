/*
 * Replaces slot 0 with a SecureRandom for a named algorithm and provider, seeded from Signer's
 * class name joined to slot 0's text.
 */
package com.elravo.chain.sec;

import com.elravo.fzmobile.fzsecurity.Signer;

import java.security.SecureRandom;

public class SeededRandomStep extends Step {

	@Override
	public void run() {
		// On failure, slot 0 keeps its old value, and the SecureRandom cast in AesKeyGenStep then
		// throws. A null slot 0 is joined as the text null.
		try {
			SecureRandom random = SecureRandom.getInstance(StringDecryptor.decrypt("MCcsHzczIyI="),StringDecryptor.decrypt("IB0UXhMO"));
			random.setSeed((Signer.class.getName() + StepRegistry.slots[0]).getBytes());
			StepRegistry.slots[0] = random;
		} catch (Exception e) {
		}
	}

	@Override
	protected Integer getOrder() {
		return 62;
	}

}
