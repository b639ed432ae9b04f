/*
 * Replaces the String in slot 0 with its raw 16-byte MD5 digest as a byte array.
 */
package com.elravo.chain.sec;

import org.apache.commons.codec.android.digest.DigestUtils;

public class Md5Step extends Step {

	@Override
	public void run() {
		byte[] hashed = DigestUtils.md5((String)StepRegistry.slots[0]);
		StepRegistry.slots[0] = hashed;
	}

	@Override
	protected Integer getOrder() {
		return 84;
	}

}
