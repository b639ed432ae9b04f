/*
 * A step that sorts the KeyValuePair list in StepRegistry slot 4 by key, in place, under order
 * value 41.
 */
package com.elravo.chain.sec;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortListStep extends Step {

	@Override
	public void run() {
		// Sorts the KeyValuePair list in slot 4 by key, in place.
		Collections.sort((List<KeyValuePair>)StepRegistry.slots[4], new Comparator<KeyValuePair>() {
			@Override
			public int compare(KeyValuePair a, KeyValuePair b) {
				// String.compareTo orders by UTF-16 code units, so B sorts before a; a null key
				// throws NullPointerException.
				return a.getKey().compareTo(b.getKey());
			}
		});
	}

	@Override
	protected Integer getOrder() {
		return 41;
	}

}
