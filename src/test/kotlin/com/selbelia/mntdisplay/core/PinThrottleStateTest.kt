package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.core.PinThrottleState.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinThrottleStateTest {

    /** Map-backed store; a new [PinThrottleState] over the same map is an app restart. */
    private class MapStore : PinThrottleStore {
        val map = HashMap<String, Any>()
        override fun getLong(key: String, default: Long) = map[key] as Long? ?: default
        override fun putLong(key: String, value: Long) { map[key] = value }
        override fun getString(key: String) = map[key] as String?
        override fun putString(key: String, value: String) { map[key] = value }
        override fun remove(key: String) { map.remove(key) }
    }

    private val store = MapStore()
    private fun throttle(configId: String = "cfg-a") = PinThrottleState(store, configId)

    /** Five failures recorded at [at]: the first 30 s lockout. */
    private fun lockOut(at: Clock) = repeat(5) { throttle().recordFailure(at) }

    @Test
    fun lockoutStartsAtTheFifthFailureDoublesAndIsCappedPerConfig() {
        val t = Clock(1_000L, "boot-1")
        assertEquals(listOf(0, 0, 0, 0), (1..4).map { throttle().recordFailure(t) })
        assertFalse(throttle().isLockedOut(t))
        assertEquals(
            listOf(30, 60, 120, 240, 480, 900, 900),
            (5..11).map { throttle().recordFailure(t) },
        )
        assertEquals(11, throttle().consecutiveFailures())
        assertEquals(900_000L, throttle().remainingLockoutMs(t))
        assertFalse(throttle().isLockedOut(Clock(901_000L, "boot-1")))
        // Another config over the same store has its own count and deadline.
        assertFalse(throttle("cfg-b").isLockedOut(t))
        assertEquals(0, throttle("cfg-b").recordFailure(t))
        // The right PIN clears the count: the next failure starts over.
        throttle().recordSuccess()
        assertFalse(throttle().isLockedOut(t))
        assertEquals(0, throttle().recordFailure(t))
        assertEquals(1, throttle().consecutiveFailures())
    }

    @Test
    fun aRebootDetectedByBootIdRebasesTheRemainingWait() {
        lockOut(Clock(10_000L, "boot-1"))
        assertEquals(20_000L, throttle().remainingLockoutMs(Clock(20_000L, "boot-1")))
        // 30 s were left at the write; the new boot counts them from its own start.
        assertEquals(25_000L, throttle().remainingLockoutMs(Clock(5_000L, "boot-2")))
        assertEquals(10_000L, throttle().remainingLockoutMs(Clock(20_000L, "boot-2")))
        assertFalse(throttle().isLockedOut(Clock(30_000L, "boot-2")))
    }

    @Test
    fun withoutBothBootIdsAFallingElapsedClockMarksTheReboot() {
        lockOut(Clock(10_000L, null))
        assertEquals(25_000L, throttle().remainingLockoutMs(Clock(5_000L, null)))
        // The empty stored id counts as unknown, so a known current id does not prove a reboot.
        assertEquals(20_000L, throttle().remainingLockoutMs(Clock(20_000L, "boot-2")))
        assertEquals(25_000L, throttle().remainingLockoutMs(Clock(5_000L, "boot-2")))
    }
}
