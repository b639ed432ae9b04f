/*
 * Prefixes the String in slot 0 with Signer's class name and " - ". A null slot 0 becomes the text
 * null.
 */
package com.elravo.chain.sec;

import com.elravo.fzmobile.fzsecurity.Signer;

public class SignerSaltStep extends Step {

	@Override
	public void run() {
		StepRegistry.slots[0] = Signer.class.getName() + " - " +(String)StepRegistry.slots[0];
	}

	@Override
	protected Integer getOrder() {
		return 30;
	}

}
