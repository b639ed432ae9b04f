/*
 * Holds the chain's shared state: six untyped static slots that steps read and overwrite, and a
 * TreeMap of step instances keyed by getOrder, so iterating the map yields steps in ascending
 * order. From the steps, the slots hold: 0 the working value, 1 a KeyFactory, 2 a Cipher or its
 * Base64 output, 3 stored ciphertext, 4 the plain text, 5 an Android Context. Being static, the
 * slots carry over between runs, so each run sees what the last one left.
 */
package com.elravo.chain.sec;

import java.util.Map;
import java.util.TreeMap;

public class StepRegistry {

	public static Object[] slots = new Object[6];
	/**
	 * Keys are Integer order values. A step whose order equals an earlier one's replaces it,
	 * because put keeps one value per key.
	 */
	public static Map steps = new TreeMap();
	// Creates the steps and adds them to the map, keyed by their order
	static {
		Step step;
		step = new SortListStep();
		steps.put(step.getOrder(), step);
		step = new CipherInitDecryptStep();
		steps.put(step.getOrder(), step);
		step = new KeyValueJoinStep();
		steps.put(step.getOrder(), step);
		step = new CipherInitStep();
		steps.put(step.getOrder(), step);
		step = new PrivateKeyStep();
		steps.put(step.getOrder(), step);
		step = new HexEncodeStep();
		steps.put(step.getOrder(), step);
		step = new PrivateKeySpecStep();
		steps.put(step.getOrder(), step);
		step = new Md5Base64Step();
		steps.put(step.getOrder(), step);
		step = new Md5Step();
		steps.put(step.getOrder(), step);
		step = new SignerNameStep();
		steps.put(step.getOrder(), step);
		step = new BytesToStringStep();
		steps.put(step.getOrder(), step);
		step = new KeyFactoryStep();
		steps.put(step.getOrder(), step);
		step = new CipherDecryptStep();
		steps.put(step.getOrder(), step);
		step = new CipherInitEncryptStep();
		steps.put(step.getOrder(), step);
		step = new CipherEncryptStep();
		steps.put(step.getOrder(), step);
		step = new SavePrefsStep();
		steps.put(step.getOrder(), step);
		step = new LoadPrefsStep();
		steps.put(step.getOrder(), step);
		step = new PrefixV2Step();
		steps.put(step.getOrder(), step);
		step = new SignerSaltStep();
		steps.put(step.getOrder(), step);
		step = new SeededRandomStep();
		steps.put(step.getOrder(), step);
		step = new SecretKeySpecStep();
		steps.put(step.getOrder(), step);
		step = new AesKeyGenStep();
		steps.put(step.getOrder(), step);
		step = new CipherStep();
		steps.put(step.getOrder(), step);
		
	}
}
