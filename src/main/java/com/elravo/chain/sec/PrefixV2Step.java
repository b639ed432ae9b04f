package com.elravo.chain.sec;

public class PrefixV2Step extends Step {

	@Override
	public void run() {
		// Puts the slot 3 text, behind the v2 prefix, into slot 0 as the working value (a null
		// becomes the text "null").
		StepRegistry.slots[0] = "v2" + (String)StepRegistry.slots[3];
	}

	@Override
	protected Integer getOrder() {
		return 93;
	}

}
