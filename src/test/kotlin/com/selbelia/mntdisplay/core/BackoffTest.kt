package com.selbelia.mntdisplay.core

import org.junit.Assert.assertEquals
import org.junit.Test

class BackoffTest {

    private val backoff = Backoff()

    @Test
    fun delayDoublesFromFiveSecondsAndStopsAtTheCap() {
        assertEquals(
            listOf(5_000L, 10_000L, 20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L),
            (0..7).map { backoff.delayMs(it) },
        )
        // A long failure run must neither overflow the shift nor pass the cap.
        assertEquals(300_000L, backoff.delayMs(63))
        assertEquals(300_000L, backoff.delayMs(Int.MAX_VALUE))
    }

    @Test
    fun retryAfterAndFloorAreNeverUndercutButDoNotShortenTheGrowth() {
        // A server Retry-After above the cap wins; one below the grown delay changes nothing.
        assertEquals(600_000L, backoff.delayMs(0, retryAfterSeconds = 600))
        assertEquals(20_000L, backoff.delayMs(2, retryAfterSeconds = 3))
        // Zero or negative Retry-After values are ignored.
        assertEquals(5_000L, backoff.delayMs(0, retryAfterSeconds = 0))
        assertEquals(5_000L, backoff.delayMs(0, retryAfterSeconds = -30))
        // The caller's floor (a revoked key) holds even above the cap and above Retry-After.
        assertEquals(900_000L, backoff.delayMs(0, retryAfterSeconds = 60, floorMs = 900_000L))
        assertEquals(300_000L, backoff.delayMs(9, floorMs = 60_000L))
    }
}
