package com.elravo.chain.sec;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.List;

public class KeyValueJoinStep extends Step {

	@Override
	public void run() {
		// Joins the slot 4 pairs as key=value text in list order and appends the slot 0 string
		// (null becomes the text "null"); the result replaces slot 0.
		StringBuilder sb = new StringBuilder();
		for (KeyValuePair pair : (List<KeyValuePair>)StepRegistry.slots[4]) {
			sb.append(pair.getKey()).append('=').append(pair.getValue());
		}
		sb.append((String)StepRegistry.slots[0]);
		StepRegistry.slots[0] = sb.toString();
	}

	@Override
	protected Integer getOrder() {
		return 44;
	}

}
