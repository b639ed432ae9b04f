package com.elravo.chain.sec;

import android.content.Context;

/**
 * Stores slot 2 under the key in slot 0; a null slot 2 (no ciphertext) removes the entry, a null
 * slot 0 throws from toString.
 */
public class SavePrefsStep extends Step {

	@Override
	public void run() {
		((Context)StepRegistry.slots[5]).getSharedPreferences( StringDecryptor.decrypt("BwoLTxINGQ=="), Context.MODE_PRIVATE).edit().putString(StepRegistry.slots[0].toString(), StepRegistry.slots[2] == null ? null : StepRegistry.slots[2].toString()).commit();
	}

	@Override
	protected Integer getOrder() {
		return 54;
	}

}
