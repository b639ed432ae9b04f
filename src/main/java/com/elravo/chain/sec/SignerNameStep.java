/*
 * Overwrites slot 0 with the fully qualified class name of Signer.
 */
package com.elravo.chain.sec;

import com.elravo.fzmobile.fzsecurity.Signer;

public class SignerNameStep extends Step {

	@Override
	public void run() {
		StepRegistry.slots[0] = Signer.class.getName();
	}

	@Override
	protected Integer getOrder() {
		return 32;
	}

}
