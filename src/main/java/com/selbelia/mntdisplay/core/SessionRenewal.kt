package com.selbelia.mntdisplay.core

/**
 * The proactive session-renewal timing policy, as pure functions.
 */
object SessionRenewal {
    /** Earliest delay before a renewal attempt (floor). */
    const val MIN_DELAY_MS: Long = 30_000L

    /** Latest delayed renewal attempt (ceiling). */
    const val MAX_DELAY_MS: Long = 43_200_000L

    /** Earliest delay before a retry when a renewal attempt fails (floor). */
    const val MIN_RETRY_MS: Long = 5_000L

    /** Latest delay before a retry when a renewal attempt fails (ceiling, unless `Retry-After` asks for more). */
    const val MAX_RETRY_MS: Long = 60_000L

    /**
     * The session lifetime in ms, never negative, or `null` when nothing bounds it:
     *  1. the server's expiry minus the server's own date, when both are known;
     *  2. else the cookie's positive `Max-Age`;
     *  3. else the server's expiry minus the local receive time.
     */
    fun lifetimeMs(
        expiresAtEpochMs: Long?,
        serverDateEpochMs: Long?,
        receivedAtEpochMs: Long,
        cookieMaxAgeSeconds: Long? = null,
    ): Long? {
        // Example: an expiry 3_600_000 ms after the server date gives 3_600_000 whatever the local
        // clock says; with only Max-Age=600 the result is 600_000.
        val lifetime = when {
            // Both instants come from the server's clock, so skew between device and server
            // cancels out.
            expiresAtEpochMs != null && serverDateEpochMs != null -> expiresAtEpochMs - serverDateEpochMs
            // A Max-Age of zero or below is ignored and falls through to the local receive time.
            cookieMaxAgeSeconds != null && cookieMaxAgeSeconds > 0L -> 1000L * cookieMaxAgeSeconds
            // This mixes the device clock with the server's expiry, so it is used only when
            // nothing else is known.
            expiresAtEpochMs != null -> expiresAtEpochMs - receivedAtEpochMs
            else -> return null
        }
        // An expiry already in the past gives 0 instead of a negative lifetime.
        return lifetime.coerceAtLeast(0L)
    }

    /** The elapsed-clock deadline `receivedAt + lifetime`, or `null` when [lifetimeMs] is unknown. */
    fun deadlineElapsedMs(lifetimeMs: Long?, receivedAtElapsedMs: Long): Long? = lifetimeMs?.let { receivedAtElapsedMs + it }

    /** Milliseconds left until [deadlineElapsedMs] at [nowElapsedMs]; negative once past, `null` when unknown. */
    fun remainingMs(deadlineElapsedMs: Long?, nowElapsedMs: Long): Long? = deadlineElapsedMs?.let { it - nowElapsedMs }

    /**
     * The next-attempt delay (ms): `remaining / 2`, clamped to [[MIN_DELAY_MS], [MAX_DELAY_MS]];
     * [MAX_DELAY_MS] when the remaining time is unknown.
     */
    fun delayMs(remainingMs: Long?): Long = if (remainingMs == null) MAX_DELAY_MS else (remainingMs / 2).coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)

    /**
     * The delay (ms) before retrying a failed renewal: `remaining / 2` clamped to
     * [[MIN_RETRY_MS], [MAX_RETRY_MS]] ([MAX_RETRY_MS] when unknown), raised to a positive
     * [retryAfterSeconds] so the server's `Retry-After` is never undercut.
     */
    fun retryDelayMs(remainingMs: Long?, retryAfterSeconds: Long? = null): Long = maxOf(
        if (remainingMs == null) MAX_RETRY_MS else (remainingMs / 2).coerceIn(MIN_RETRY_MS, MAX_RETRY_MS),
        if (retryAfterSeconds != null && retryAfterSeconds > 0L) 1000L * retryAfterSeconds else 0L,
    )

    /** A session is fresh when its remaining time is known and strictly greater than [marginMs]. */
    fun isFresh(remainingMs: Long?, marginMs: Long): Boolean = remainingMs != null && remainingMs > marginMs
}
