package com.elravo.chain.sec;

import javax.crypto.Cipher;

import org.apache.commons.codec.android.binary.Base64;

public class CipherEncryptStep extends Step {

	@Override
	public void run() {
		try {
			// Encrypts the slot 4 string and replaces the Cipher in slot 2 with Base64 text; on
			// failure (a null slot 4 among them) slot 2 is cleared, so no Cipher text is saved.
			byte[] encrypted = ((Cipher)StepRegistry.slots[2]).doFinal(((String)StepRegistry.slots[4]).getBytes());
			StepRegistry.slots[2] = new String(Base64.encodeBase64(encrypted));	
		} catch (Exception e) {
			StepRegistry.slots[2] = null;
		}
			
	}

	@Override
	protected Integer getOrder() {
		return 87;
	}

}
