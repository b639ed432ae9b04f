package com.elravo.chain.sec;

/**
 * Turns one two-character opcode, as Signer hands it over, into the order value of the step it
 * names (the key of StepRegistry.steps).
 */
public class OpcodeParser {

	/**
	 * The opcode is the step's order value in decimal. A value that names no registered step throws
	 * IndexOutOfBoundsException, which ends Signer's loop like the end of the opcode string.
	 */
	public static Integer parse(String op) {
		Integer index = Integer.valueOf(op.trim());
		if (!StepRegistry.steps.containsKey(index)) {
			throw new IndexOutOfBoundsException("No step " + index);
		}
		return index;
	}
}
