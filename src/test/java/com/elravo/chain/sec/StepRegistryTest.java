package com.elravo.chain.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

public class StepRegistryTest {

    @Test
    public void everyStepHasItsOwnOrderAndOnlyThoseParse() {
        // The registry is keyed by order: a shared value would drop one of its 23 steps.
        assertEquals(23, StepRegistry.steps.size());
        for (Object order : StepRegistry.steps.keySet()) {
            assertEquals(order, OpcodeParser.parse(String.valueOf(order)));
        }
        // Signer's loop ends silently on IndexOutOfBoundsException only.
        try {
            OpcodeParser.parse("10");
            fail("10 names no step");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /** A failed key or encryption step leaves no Cipher behind for the save step to store as ciphertext. */
    @Test
    public void failedKeyOrEncryptionStepLeavesNoCipherBehind() throws Exception {
        try {
            StepRegistry.slots[0] = "no generator";
            try {
                new AesKeyGenStep().run();
                fail("the chain went on without a key");
            } catch (IllegalStateException expected) {
            }
            StepRegistry.slots[2] = Cipher.getInstance("DESede"); // never initialized
            StepRegistry.slots[4] = "value";
            new CipherEncryptStep().run();
            assertNull(StepRegistry.slots[2]);
        } finally {
            Arrays.fill(StepRegistry.slots, null);
        }
    }
}
