/*
 * Runs encoded sequences of registered steps over the static StepRegistry.slots array. Each public
 * method writes its inputs into fixed slots and passes one encoded opcode string to executeOps. It
 * then reads the outcome from slot 0, or from whether an exception escaped. Slots 3 and 4 carry
 * different inputs in each method, and slot 5 holds the Context only while steps run. Because the
 * slots are static and shared, each call sees whatever the previous call left there.
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;

import com.elravo.chain.sec.StepRegistry;
import com.elravo.chain.sec.Step;
import com.elravo.chain.sec.OpcodeParser;
import com.elravo.chain.sec.XorCodec;

import java.util.List;

public final class Signer {
  
	static final String encodedPartA = "MTwsASIiL0o5JTA6VjgVSgITAwg="; 		
  
		static final String encodedPartB = "Iio+";
  
		static final String encodedPartC = "MTws";

		static final String encodedPartD = "IB0UXhMO"; 
						 
  
	static final String encodedPartE = "MCcsHzczIyI="; 						 
	static final String encodedPartF = "BwoLTxINGQ=="; 						 
	public static final String encodedPartG = "JwgZAC8UGwo5DHIaBDQiADgmJX5TNg1/KxAVAxsyAQs6A2IjITQaFhEqCXgrLnR/KxATKCxHMHsNY2UOKgQsGGA1JlRFN218IgUmDx9DZQwJPF4xLjkKBjkdBkEydQpOI3gcMD9HY3EUGgQzMgoAPRcmKFFZClhaBAYGcxdBARI9I1kNKydiPWR4LloMeQxnLxBoFGMgETEBCkkmMDUvKREpI1AMMRZwARkkCBMKHg0cPmQCMwAdGgg3C3YFCGRvHhJjAh9CYC0UGmRjFTY7Xj4ldUBddnBHHXUeCDw7ZhsAEkMeKRh4JQMYAHQ4DmoMCTY3LW5FAQI/ZwAjczIwEyk5GGFfKlhPOhYdEy1YGTg2GmNkLgZ4SWEUDm8TDQtTIRUpHxs9ax8ZZ2Q1bXw5XgMpJE8NMXlMGhY6EW4FA2MBEX0WFwkqCDsCeAg7d3ENIhggN2lEMCkgO3RgBWZiHXskKlYfFmdoDxEYATtYHQ0ufQM3Khw5Nyp/Y3ZZDFZOGXIpLHVcPi45L34WBxIMMjcqCXg6InQJISRoECgUZxlTGmFgHGV6PWl6eAA7LF8EOQI7PBUCY3oPGkY6MngvBTwjFlg6BktoMDImLQk9MBo/DwExFhksBBckGkAQBGlqBQloChYVHQ8TJFQudCZ5JmAIAUgnLURTEgp7Nw4cFicUenAyCSoPAmEFBmMHFG8PJjZ/LhVGBnAwLgIccRoxQCV+dXglJVBkPCkUIzU4HDlXeEUVERAKMwgufk8oMVh1XRcaJjsQBgRJEUYmKDAQFwMkO14aCnZfLDIKFzdFOT4sBgY6Ayd9FGUvFA8yBFBxLC83JBZCBH8MKQsVBQEaNAQVCmgANnteBRQjHSMLEy0aOkAgM2t+Bmh+HA8bLk1RDS1mEhYaIH9BJngNNREIMmU6CwgYEEtcAmokATEWHAMpI3RlCjAGAjUKFAAhbg1YXG4ZCz0LAzg+PkQeBAAkADwlGHsjN2t/KRAbBz0iFiwvDEAGJQEhCDcuFnZFEn9HJA4zBGwCPXg7BgUGHx97E2QodG8eBE9RIjISFmwxHnpXAlUONRQCXjh+IVIPJQ0LJQM4JhEmB3lOKmlkKAMqNDohA1IaDGkED3UiDxFDYyYrMAM4CWcvRSYHeE8lJWxQEnEyED4hIiFMPgIFMyR+JT0/AA8TIkhNCxcJDiIQGQMwGQsZIDU+A2AcAFdSI0lqHxU/dTADEDwbP3gWIQINMGI6DQoaagh7UnZiLjQCZSsRGloFKBAwRioCA2AoAGdpGBAxdRQRPiBKOgsFEgVmKBgOI1AHBHd2KxM9PR0bCAstG1kDMyYiHwUINWpcD3d2KBY2ASoaOhgXCVU5cCATPBErOkAwF1BNXHcZDWkiIQA1fVZiNQIDHWIKPk0FCm9bJS1mFDkXAgALI0Y2FCFxWicLC1QcMwVlKRcfKytFOAcvBkszFBcfOwocB3sNB09TUyMhBBI0ZwNNI0c9KTwcBAkcCg4ycG1TBQoWCDwbHyoff1wXFDsIRigdIHFZOHRnJ3YCMgs9Zj8XK3ciEXwKGQEZYw0FO1oMJQllAAkhaxpNGXE4M2YBByZ8NHEZCAttEjcDHSkcKjABPmsHHD8HJmMBOwAmAA1kUw06DQ0DJw4VKWEhHBs4RjoLew07IHoSHhgbDWxGYAwqIHkRNQkIRT0/AVMhKGR3Ky4XBBUBHD0pEXgEbRAFJD0iAFAyMGROIm43NT4pEAQAIgEAHmEzIRcXAU4eKG92QXZpFzsiIgIVGGoMEGMqQzQ/flQrD3pxOQ0ULywHeSU0MXUTMR0iEgcKGBJcAw9VEyklP2NcMzEIEF8YcQsgKTYeGRJSKWQPIg8VfRwpJCU9C2kGHzc7QwosJhZBFEQSEDA1IBwceSorPHsZIRY4OjUMBwErN3FFOxInByw3FwseMUMzEwMfKzQJf1ECOQptPxAFMR8FYikqJXEbMTtxRzIZJFM6FA1kLhk1IWg/O3ktMlweAWUYAh0kOAwteGsNECo3DTIWJSEBJEs9dgoQImMXfnc7CWxlJCcXCSMdYBEwZ0U6MBoQRAIMNX0OB1xKDBIVJzkmHHgbfHAfEz4iFzh4NAogd1sFDg0TBjYfP34sHAIlLAUNFWAufRIwdgxNJBUACRkQfS45PXpp";
  
		private static final String encodedPartH = "XUcLBwENCg8GDgcKBwQBDgcMBAcECwsNDw0=";
  
		private static final String encodedPartI = "WEcABAQHBAYDAg0CDwAPAg0B";
  
		private static final String encodedPartJ = "WEcABAQHBAYDAAIADwIOBgIK";
  
  
	// runs the registered steps named by two-character opcodes until the opcode string ends
	private void executeOps(byte[] opSteps){
		// Each pair of characters in the decoded text selects one step. The loop has no end test
		// and stops when an IndexOutOfBoundsException is thrown, normally when substring runs past
		// the end. A six-character string runs three steps, and a trailing odd character is
		// dropped.
		String opsDecoded = new String(org.apache.commons.codec.android.binary.Base64.decodeBase64(opSteps));

		// Starts as null, so the first pair is xor-decoded against the text "null". Each later
		// pair uses the decimal text of the previous step's index.
		Integer index = null;
		try{
			for(int i=0;;i+=2){
				String opStr = opsDecoded.substring(i, i+2);
				String opIStr = String.valueOf(index);
				opStr = XorCodec.xorDecode(opStr, opIStr);
				index = OpcodeParser.parse(opStr);
				((Step) StepRegistry.steps.get(index)).run();
			}
		}
		catch(IndexOutOfBoundsException iob){}
	}
  
	public String transform(String value, String uniqueKey, String secretKey,  Context context){
		String result;
		try {
			StepRegistry.slots[0] = value;
			StepRegistry.slots[3] = uniqueKey;
			StepRegistry.slots[4] = secretKey;                              
			StepRegistry.slots[5] = context;
		  
			executeOps(encodedPartJ.getBytes());
			
			// The Context is removed from the static slot as soon as the steps finish; the catch
			// below does the same on failure.
			StepRegistry.slots[5] = null;      
		  
			// After the steps, slot 0 must hold a byte array, which is decoded with the platform
			// default charset. If it still holds the input String, the cast throws.
			result = StepRegistry.slots[0] == null? null : new String((byte[])StepRegistry.slots[0]);
		}
		catch (Exception e) {
			StepRegistry.slots[5] = null;
			// Any failure, including that cast, returns the secret key unchanged rather than null.
			result = secretKey;
		}
		return result;
	}
  
	public String compute(List pairs, String secretKey){
		String result = null;
		try{
			// Slot 0 is not reset here, so it keeps the previous call's value until a step
			// replaces it.
			StepRegistry.slots[3] = secretKey;
			StepRegistry.slots[4] = pairs;                  
			StepRegistry.slots[5] = null;                       
	           
			executeOps(encodedPartH.getBytes());            

			// A null slot becomes the text "null"; an exception leaves the result as null.
			result = String.valueOf(StepRegistry.slots[0]);
		}       
		catch (Exception e) {}
		return result;
	}       
  
	public boolean validate(String value, String uniqueKey, String secretKey, Context context){
		boolean result = false;
		try{
			StepRegistry.slots[0] = value;
			StepRegistry.slots[3] = uniqueKey;
			StepRegistry.slots[4] = secretKey;
			StepRegistry.slots[5] = context;
                
			executeOps(encodedPartI.getBytes());
			// Success means only that every step finished without throwing; no slot value is
			// checked.
			result = true;
                
			StepRegistry.slots[5] = null;   
		}
		catch (Exception e) {
			StepRegistry.slots[5] = null;
		}
		return result;
	}       
}
