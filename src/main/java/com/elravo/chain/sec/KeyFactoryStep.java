/*
 * Puts a KeyFactory for a decrypted algorithm name into slot 1, or null on failure, so
 * PrivateKeyStep then fails rather than using an older factory.
 */
package com.elravo.chain.sec;

import java.security.KeyFactory;

public class KeyFactoryStep extends Step {

	@Override
	public void run() {
		try {
			KeyFactory kf = KeyFactory.getInstance(StringDecryptor.decrypt("MTws"));
			StepRegistry.slots[1] = kf;
		} catch (Exception e) {
			StepRegistry.slots[1] = null;
		}
	}

	@Override
	protected Integer getOrder() {
		return 37;
	}

}
