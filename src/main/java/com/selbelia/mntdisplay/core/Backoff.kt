package com.selbelia.mntdisplay.core

/**
 * Retry delays for the display's failure screen: [BASE_MS] doubled per attempt up to [MAX_MS].
 * A positive server `Retry-After` and the caller's floor are never undercut, even above the cap.
 */
class Backoff {

    /**
     * The delay (ms) before retry number [attempt] (0 for the first failure). Example: attempts
     * 0, 1, 2 give 5 s, 10 s, 20 s; attempt 6 and later give the 300 s cap.
     */
    fun delayMs(attempt: Int, retryAfterSeconds: Long? = null, floorMs: Long = 0L): Long {
        // The shift is bounded before it is taken, so a large attempt cannot overflow.
        val exponent = attempt.coerceIn(0, MAX_EXPONENT)
        val grown = (BASE_MS shl exponent).coerceAtMost(MAX_MS)
        val retryAfterMs = if (retryAfterSeconds != null && retryAfterSeconds > 0L) 1000L * retryAfterSeconds else 0L
        return maxOf(grown, retryAfterMs, floorMs)
    }

    companion object {
        /** The delay after the first failure. */
        const val BASE_MS = 5_000L

        /** The longest delay the growth alone reaches. */
        const val MAX_MS = 300_000L

        /** At this exponent the doubled [BASE_MS] is long past [MAX_MS]. */
        private const val MAX_EXPONENT = 16
    }
}
