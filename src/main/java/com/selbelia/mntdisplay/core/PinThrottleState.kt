package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.contract.PinThrottle

/**
 * Persistent PIN-throttle state in a [PinThrottleStore].
 *
 * The lockout deadline is kept on the elapsed-realtime clock, so changing the wall clock cannot
 * shorten it. Alongside the deadline the elapsed time and boot id of the write are stored, so a
 * later reboot can be detected and the remaining wait re-based to the new boot.
 */
class PinThrottleState(
    private val store: PinThrottleStore,
    /** Per-config scope so each endpoint throttles independently. */
    configId: String,
) {
    /**
     * Every key carries the config id, so two configs never share a failure count or a deadline.
     */
    private val failuresKey = "$configId.failures"
    private val lockoutElapsedKey = "$configId.lockoutUntilElapsed"
    private val lockoutWallKey = "$configId.lockoutUntilWall"
    private val writtenElapsedKey = "$configId.writtenElapsed"
    private val writtenBootIdKey = "$configId.writtenBootId"

    /**
     * The clock used to evaluate the throttle; injectable for tests.
     * @property bootId a per-boot identifier; when both it and the stored id are known, any change
     * marks a reboot.
     */
    data class Clock(val elapsedMs: Long, val bootId: String? = null)

    /** The current consecutive-failure count. */
    fun consecutiveFailures(): Int = store.getLong(failuresKey, 0L).toInt()

    /**
     * The remaining lockout wait in ms at [now].
     *
     * A reboot is detected by a changed boot id when both the stored and the current id are
     * known, otherwise by the elapsed clock being lower than at the write. After a reboot the wait
     * left at the write is counted from the start of the new boot.
     */
    fun remainingLockoutMs(now: Clock): Long {
        val until = store.getLong(lockoutElapsedKey, 0L)
        if (until <= 0) return 0L

        val storedWriteElapsed = store.getLong(writtenElapsedKey, 0L)
        // An empty stored id is treated as unknown, so the elapsed-clock comparison decides
        // instead.
        val storedBootId = store.getString(writtenBootIdKey)?.takeIf { it.isNotEmpty() }
        val currentBootId = now.bootId
        val rebooted = if (currentBootId != null && storedBootId != null) {
            currentBootId != storedBootId
        } else {
            // Without both ids, an elapsed reading lower than the one at the write is taken as a
            // reboot.
            now.elapsedMs < storedWriteElapsed
        }

        // Re-base the deadline to the new boot's elapsed clock.
        val deadline = if (rebooted) (until - storedWriteElapsed).coerceAtLeast(0L) else until
        // Example: written at elapsed 10_000 with a deadline of 70_000; after a reboot, at elapsed
        // 5_000 the deadline becomes 60_000, leaving 55_000 ms.
        return (deadline - now.elapsedMs).coerceAtLeast(0L)
    }

    /** `true` when a lockout is currently in effect at [now]. */
    fun isLockedOut(now: Clock): Boolean = remainingLockoutMs(now) > 0L

    /**
     * Records a failed unlock attempt: increments the count and, at/above the threshold, persists a
     * lockout ([PinThrottle] policy). Returns the resulting lockout window in seconds (0 if none).
     *
     * Stores the elapsed deadline together with the elapsed time and boot id of the write, and
     * clears any wall-clock deadline.
     */
    fun recordFailure(now: Clock): Int {
        val failures = consecutiveFailures() + 1
        store.putLong(failuresKey, failures.toLong())
        val lockoutSeconds = PinThrottle.lockoutSecondsAfter(failures)
        if (lockoutSeconds > 0) {
            // Example: a 30 s lockout recorded at elapsed 5_000 gives a deadline of 35_000.
            val monotonicUntil = now.elapsedMs + lockoutSeconds * 1000L
            store.putLong(lockoutElapsedKey, monotonicUntil)
            // Stamp the write instant and boot so a later check can detect a reboot.
            store.putLong(writtenElapsedKey, now.elapsedMs)
            // A missing boot id is stored as an empty string, which the read side treats as
            // absent.
            store.putString(writtenBootIdKey, now.bootId ?: "")
            // Any wall-clock deadline is removed, so only the elapsed deadline is left for this
            // lockout.
            store.remove(lockoutWallKey)
        }
        return lockoutSeconds
    }

    /** Clears all throttle state on a successful unlock. */
    fun recordSuccess() {
        store.remove(failuresKey)
        store.remove(lockoutElapsedKey)
        store.remove(lockoutWallKey)
        store.remove(writtenElapsedKey)
        store.remove(writtenBootIdKey)
    }
}
