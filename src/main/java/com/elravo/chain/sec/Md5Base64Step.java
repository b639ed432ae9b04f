/*
 * Replaces the String in slot 0 with the Base64 text of its 16-byte MD5 digest. That is always 24
 * characters, ending in two padding signs.
 */
package com.elravo.chain.sec;

import org.apache.commons.codec.android.binary.Base64;
import org.apache.commons.codec.android.digest.DigestUtils;

public class Md5Base64Step extends Step {

	@Override
	public void run() {
		byte[] hashed = DigestUtils.md5((String)StepRegistry.slots[0]);
		String hashedBase64 = new String(Base64.encodeBase64(hashed));
		StepRegistry.slots[0] = hashedBase64;
	}

	@Override
	protected Integer getOrder() {
		return 85;
	}

}
