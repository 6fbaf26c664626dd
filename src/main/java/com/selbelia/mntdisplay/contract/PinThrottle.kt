package com.selbelia.mntdisplay.contract

object PinThrottle {
    const val FIRST_LOCKOUT_FAILURES = 5
    const val FIRST_LOCKOUT_SECONDS = 30
    const val MAX_LOCKOUT_SECONDS = 15 * 60

    // Lockout doubles with each failure past the threshold, capped at the maximum.
    fun lockoutSecondsAfter(consecutiveFailures: Int): Int {
        // Example: 5 failures give 30 s, 6 give 60 s, 9 give 480 s.
        if (consecutiveFailures < FIRST_LOCKOUT_FAILURES) return 0
        val stage = consecutiveFailures - FIRST_LOCKOUT_FAILURES
        // Stage 5 would give 960 s, above the cap; returning early also keeps large counts from
        // wrapping the shift.
        if (stage >= 5) return MAX_LOCKOUT_SECONDS
        return minOf(MAX_LOCKOUT_SECONDS, FIRST_LOCKOUT_SECONDS shl stage)
    }
}
