package com.elravo.chain.sec;

public class HexEncodeStep extends Step {

	@Override
	public void run() {
		// Replaces the bytes in slot 0 with their lowercase hex text, two characters per byte.
		byte[] data = (byte[])StepRegistry.slots[0];
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit(b >> 4 & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		StepRegistry.slots[0] = sb.toString();
	}

	@Override
	protected Integer getOrder() {
		return 76;
	}

}
