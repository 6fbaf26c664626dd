/*
 * Validates three stub config files and checks that each file's setup PIN verifier accepts its own
 * PIN and rejects near misses.
 */
package com.selbelia.mntdisplay.contract

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinVerifierTest {

    @Test
    fun stubPinsVerifyAndOthersDoNot() {
        val pins = mapOf(
            "lobby-key.mntdisplay.json" to "1234",
            "cafeteria-revoked-key.mntdisplay.json" to "2468",
            "foyer-anonymous.mntdisplay.json" to "1357",
        )
        for ((file, pin) in pins) {
            val result = DisplayConfigValidator.validateBytes(Fixtures.stub(file))
            val verifier = result.config?.setupPin ?: throw AssertionError("$file: ${result.errors}")
            assertTrue(file, PinVerifier.verify(pin, verifier))
            // The wrong PINs are the other stubs' PINs, the reversed PIN, the PIN with a 0
            // appended and the PIN minus its last digit. Together they cover wrong digits and
            // wrong lengths.
            for (wrong in pins.values - pin + pin.reversed() + "${pin}0" + pin.dropLast(1)) {
                assertFalse("$file accepted $wrong", PinVerifier.verify(wrong, verifier))
            }
        }
    }
}
