package com.elravo.chain.sec;

import java.security.Key;

import javax.crypto.Cipher;

public class CipherInitStep extends Step {

	@Override
	public void run() {
		try {
			// Puts a Cipher for the algorithm of the Key in slot 0 into slot 2; the key stays in
			// slot 0 for CipherInitEncryptStep or CipherInitDecryptStep. On failure slot 2 keeps its
			// previous contents.
			StepRegistry.slots[2] = Cipher.getInstance(((Key)StepRegistry.slots[0]).getAlgorithm());
		} catch (Exception e) {
		}
	}

	@Override
	protected Integer getOrder() {
		return 52;
	}

}
