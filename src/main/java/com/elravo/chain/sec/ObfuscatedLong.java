/*
 * Keeps a Long only as its decimal text XORed with this instance's hashCode digits, and reverses
 * the XOR on read. The key stays fixed for each object's lifetime.
 */
package com.elravo.chain.sec;

public class ObfuscatedLong {
	private String v;

	public ObfuscatedLong(Long value) {
		setValue(value);
	}
	
	public Long getValue() {
		if (v == null) return null;
		return Long.parseLong(XorCodec.xorDecode(String.valueOf(v), String.valueOf(this.hashCode())));		
	}
	
	public void setValue(Long value) {
		v = XorCodec.xorToString(String.valueOf(value), String.valueOf(this.hashCode()));
	}
	
}
