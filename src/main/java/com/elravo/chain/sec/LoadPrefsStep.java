/*
 * Reads a string from private shared preferences, keyed by slot 0's text, into slot 3. It then
 * replaces slot 0 with the bytes of slot 4, or with null if slot 4 is null.
 */
package com.elravo.chain.sec;

import android.content.Context;
import android.content.SharedPreferences;

public class LoadPrefsStep extends Step {

	@Override
	public void run() {
		SharedPreferences sp = ((Context)StepRegistry.slots[5]).getSharedPreferences(StringDecryptor.decrypt("BwoLTxINGQ=="), Context.MODE_PRIVATE);
		// A missing entry yields null, which makes CipherDecryptStep skip its work. A null slot 0
		// throws here.
		StepRegistry.slots[3] = sp.getString(StepRegistry.slots[0].toString(), null);
		StepRegistry.slots[0] = null == StepRegistry.slots[4] ? null : ((String)StepRegistry.slots[4]).getBytes();
	}

	@Override
	protected Integer getOrder() {
		return 63;
	}

}
