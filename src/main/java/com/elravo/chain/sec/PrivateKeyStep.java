/*
 * Builds a PrivateKey from the KeySpec in slot 0 with the KeyFactory in slot 1. Any failure,
 * including a null factory, leaves null in slot 0.
 */
package com.elravo.chain.sec;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.KeySpec;

public class PrivateKeyStep extends Step {

	@Override
	public void run() {
		PrivateKey key = null;
		try {
			key = ((KeyFactory)StepRegistry.slots[1]).generatePrivate((KeySpec)StepRegistry.slots[0]);
			StepRegistry.slots[0] = key;
		} catch (Exception e) {
			StepRegistry.slots[0] = null;
		}
	}

	@Override
	protected Integer getOrder() {
		return 59;
	}

}
