/*
 * Converts the byte array in slot 0 to a String with the platform default charset and puts it back
 * in slot 0.
 */
package com.elravo.chain.sec;

public class BytesToStringStep extends Step {

	@Override
	public void run() {
		String s = new String((byte[])StepRegistry.slots[0]);
		StepRegistry.slots[0] = s;
	}

	@Override
	protected Integer getOrder() {
		return 35;
	}

}
