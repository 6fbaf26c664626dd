package com.selbelia.mntdisplay.core

/**
 * Write-then-flush-then-resolve cookie install over [AsyncCookieStore], with a hard
 * ceiling so a missing acceptance callback can never hang the caller.
 *
 * Once the store acknowledges the write, it is flushed and [then] runs, reporting
 * whether the store accepted the cookie. An [Outcome] is delivered exactly once per
 * [install], the first of: the acceptance callback, or the [timeoutMs] ceiling.
 *
 * The scheduler is injected so tests can drive the timeout deterministically without
 * wall time.
 */
class CookieInstallSequencer(
    private val store: AsyncCookieStore,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val scheduler: (Long, () -> Unit) -> Unit
) {
    data class Outcome(val accepted: Boolean, val timedOut: Boolean)

    fun install(url: String, value: String, then: (Outcome) -> Unit) {
        // Guards single delivery. Whichever of the acceptance callback or the timeout runs first
        // wins, and the other becomes a no-op.
        var done = false
        fun complete(outcome: Outcome) {
            if (!done) {
                done = true
                then(outcome)
            }
        }

        store.setCookie(url, value) { accepted ->
            if (!done) {
                // An acceptance arriving after the timeout skips this block, so a late write is
                // never flushed here.
                store.flush()
                complete(Outcome(accepted = accepted, timedOut = false))
            }
        }
        // Scheduled after setCookie, so a store that calls back synchronously completes first.
        scheduler(timeoutMs) { complete(Outcome(accepted = false, timedOut = true)) }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 5000L
    }
}
