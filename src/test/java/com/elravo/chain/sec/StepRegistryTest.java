package com.elravo.chain.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
}
