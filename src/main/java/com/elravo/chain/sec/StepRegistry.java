package com.elravo.chain.sec;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shared state for all steps: slots are global and unsynchronized, so only one chain may run at a
 * time.
 */
public class StepRegistry {

	/**
	 * Slot use by the steps shown: 0 working value, 1 KeyFactory, 2 Cipher or its output, 3 stored
	 * text, 4 input text, 5 Context.
	 */
	public static Object[] slots = new Object[6];
	/**
	 * TreeMap keyed by getOrder, so iteration runs steps in ascending order value.
	 */
	public static Map steps = new TreeMap();
	// Creates the steps and adds them to the map, keyed by their order
	static {
		Step s1;
		s1 = new SortListStep();
		steps.put(s1.getOrder(), s1);
		s1 = new CipherInitDecryptStep();
		steps.put(s1.getOrder(), s1);
		s1 = new KeyValueJoinStep();
		steps.put(s1.getOrder(), s1);
		s1 = new CipherInitStep();
		steps.put(s1.getOrder(), s1);
		s1 = new PrivateKeyStep();
		steps.put(s1.getOrder(), s1);
		s1 = new HexEncodeStep();
		steps.put(s1.getOrder(), s1);
		s1 = new PrivateKeySpecStep();
		steps.put(s1.getOrder(), s1);
		s1 = new Md5Base64Step();
		steps.put(s1.getOrder(), s1);
		s1 = new Md5Step();
		steps.put(s1.getOrder(), s1);
		s1 = new SignerNameStep();
		steps.put(s1.getOrder(), s1);
		s1 = new BytesToStringStep();
		steps.put(s1.getOrder(), s1);
		s1 = new KeyFactoryStep();
		steps.put(s1.getOrder(), s1);
		s1 = new CipherDecryptStep();
		steps.put(s1.getOrder(), s1);
		s1 = new CipherInitEncryptStep();
		steps.put(s1.getOrder(), s1);
		s1 = new CipherEncryptStep();
		steps.put(s1.getOrder(), s1);
		s1 = new SavePrefsStep();
		steps.put(s1.getOrder(), s1);
		s1 = new LoadPrefsStep();
		steps.put(s1.getOrder(), s1);
		s1 = new PrefixV2Step();
		steps.put(s1.getOrder(), s1);
		s1 = new SignerSaltStep();
		steps.put(s1.getOrder(), s1);
		s1 = new SeededRandomStep();
		steps.put(s1.getOrder(), s1);
		s1 = new SecretKeySpecStep();
		steps.put(s1.getOrder(), s1);
		s1 = new AesKeyGenStep();
		steps.put(s1.getOrder(), s1);
		s1 = new CipherStep();
		steps.put(s1.getOrder(), s1);
		
	}
}
