package com.selbelia.mntdisplay.core

/**
 * Pure policy engine for the "stay in kiosk mode" re-front guard. It never
 * touches Android; the caller gathers [Inputs], asks [decide] and applies the
 * result.
 *
 * When any suppression predicate holds ([Decision.Skip]) no action is taken.
 *
 * Every public entry point is synchronized on `this`. The only held state beyond
 * the config is the time-windowed attempt log, the breaker back-off deadline and
 * the resume-dwell gate.
 */
class KioskGuard(
    private val refrontDelayMs: Long = REFRONT_DELAY_MS,
    private val breakerAttempts: Int = BREAKER_ATTEMPTS,
    private val breakerWindowMs: Long = BREAKER_WINDOW_MS,
    private val breakerPauseMs: Long = BREAKER_PAUSE_MS,
    private val resumeDwellMs: Long = RESUME_DWELL_MS,
) {

    /** What the caller gathers before each decision. */
    data class Inputs(
        /** Disabled -> skip. The default for a missing stored value is `true` ([enabledFrom]). */
        val enabled: Boolean,
        /** Re-fronting only applies to a provisioned device. */
        val provisioned: Boolean = true,
        val canDrawOverlays: Boolean = true,
        /** The display activity is currently in front. */
        val ownActivityInFront: Boolean = false,
        /** The setup activity is in front. */
        val setupSessionActive: Boolean = false,
        /** Kiosk mode is suspended - never re-front. */
        val suspended: Boolean = false,
        /** A change is being applied - never re-front meanwhile. */
        val applying: Boolean = false,
        /** A kiosk tear-down is running - never re-front mid-teardown. */
        val tearingDown: Boolean = false,
    )

    sealed class Decision {
        /** All gates passed: re-front after [delayMs]. */
        data class Refront(val delayMs: Long) : Decision()

        /** A gate blocked the re-front. */
        data class Skip(val reason: SkipReason) : Decision()
    }

    /** Why a decision was [Decision.Skip]ped. */
    enum class SkipReason {
        TEARING_DOWN,
        SUSPENDED,
        DISABLED,
        UNPROVISIONED,
        SETUP_SESSION_ACTIVE,
        OWN_ACTIVITY_IN_FRONT,
        APPLYING,
        NO_OVERLAY_PERMISSION,
        BREAKER_OPEN;

        /** Reasons that clear up on their own without operator action. */
        fun isTransient(): Boolean =
            this == BREAKER_OPEN || this == SETUP_SESSION_ACTIVE || this == OWN_ACTIVITY_IN_FRONT
    }

    /** What [recordAttempt] reports. */
    data class Attempt(
        /** Monotonic total of recorded attempts. */
        val attemptNumber: Int,
        /** Attempts inside the breaker window, counting this one. */
        val recentAttempts: Int,
        /** The breaker tripped on this attempt. */
        val breakerTripped: Boolean,
        val breakerUntilMs: Long?,
    )

    /** Diagnostic view of the guard's state. */
    data class Snapshot(
        val refrontAttempts: Int,
        val attemptsSinceResume: Int,
        val lastRefrontMs: Long?,
        val breakerTrippedUntilMs: Long?,
    )

    /**
     * Null means closed. It is set only when the breaker trips and cleared on expiry or by a
     * credited resume dwell.
     */
    private var breakerUntilMs: Long? = null
    private var lastAttemptMs: Long? = null
    private var totalAttempts: Int = 0
    /**
     * Attempt timestamps in the order they were recorded. A credited resume dwell empties the
     * list.
     */
    private val attemptsSinceResume = ArrayList<Long>()

    private var lastResumeMs: Long? = null

    /**
     * Evaluate the gates in fixed order; the first one that blocks gives the
     * skip reason.
     */
    @Synchronized
    fun decide(inputs: Inputs, nowMs: Long): Decision {
        // Credits a sustained resume before the gates, so a dwell that finished since the last
        // call clears the breaker in time for this decision.
        creditResumeDwell(nowMs)
        // The first matching gate gives the reason, so BREAKER_OPEN is reported only when every
        // other gate passes.
        val skip = when {
            inputs.tearingDown -> SkipReason.TEARING_DOWN
            inputs.suspended -> SkipReason.SUSPENDED
            !inputs.enabled -> SkipReason.DISABLED
            !inputs.provisioned -> SkipReason.UNPROVISIONED
            inputs.setupSessionActive -> SkipReason.SETUP_SESSION_ACTIVE
            inputs.ownActivityInFront -> SkipReason.OWN_ACTIVITY_IN_FRONT
            inputs.applying -> SkipReason.APPLYING
            !inputs.canDrawOverlays -> SkipReason.NO_OVERLAY_PERMISSION
            // This check also drops a deadline that has already passed.
            isBreakerOpen(nowMs) -> SkipReason.BREAKER_OPEN
            else -> null
        }
        // A re-front always carries the configured delay and never depends on the inputs.
        return skip?.let { Decision.Skip(it) } ?: Decision.Refront(refrontDelayMs)
    }

    /**
     * Account one re-front attempt. When the attempts inside the sliding window
     * reach the breaker threshold and the breaker is not already open, it opens
     * for [breakerPauseMs] from [nowMs] ([Attempt.breakerTripped]) and [decide]
     * skips with `BREAKER_OPEN` until it elapses.
     */
    @Synchronized
    fun recordAttempt(nowMs: Long): Attempt {
        creditResumeDwell(nowMs)
        totalAttempts++
        lastAttemptMs = nowMs
        attemptsSinceResume.add(nowMs)
        // Old entries are pruned only here. An attempt exactly breakerWindowMs old is kept,
        // because 60_000 - 0 is not > 60_000.
        attemptsSinceResume.removeAll { nowMs - it > breakerWindowMs }

        val recent = attemptsSinceResume.size
        // With the defaults, the fifth attempt within 60 s trips the breaker. Attempts made while
        // it is already open do not extend its deadline.
        val justTripped = recent >= breakerAttempts && !isBreakerOpen(nowMs)
        if (justTripped) {
            breakerUntilMs = nowMs + breakerPauseMs
        }
        // breakerUntilMs is reported only while it is still in the future.
        return Attempt(
            attemptNumber = totalAttempts,
            recentAttempts = recent,
            breakerTripped = justTripped,
            breakerUntilMs = breakerUntilMs?.takeIf { it > nowMs },
        )
    }

    /** Mark that the display just resumed. */
    @Synchronized
    fun onResumed(nowMs: Long) {
        lastResumeMs = nowMs
    }

    /** The display stopped: credit a sustained resume first, then forget it. */
    @Synchronized
    fun onDisplayStopped(nowMs: Long) {
        // A resume that already dwelt long enough still resets the window, even if no decision ran
        // after the dwell elapsed.
        creditResumeDwell(nowMs)
        lastResumeMs = null
    }

    /**
     * Once [resumeDwellMs] has passed since the last resume, reset the attempt
     * window and close the breaker.
     */
    private fun creditResumeDwell(nowMs: Long) {
        // This acts at most once per resume because it clears lastResumeMs. It does nothing when
        // no resume is recorded.
        val last = lastResumeMs ?: return
        // Example: for a resume at 1_000, credit applies from 11_000 on, since 11_000 - 1_000 is
        // not below 10_000.
        if (nowMs - last < resumeDwellMs) return
        lastResumeMs = null
        attemptsSinceResume.clear()
        breakerUntilMs = null
    }

    /** True while the breaker's back-off window is open at [nowMs]. */
    @Synchronized
    fun isBreakerOpen(nowMs: Long): Boolean {
        val until = breakerUntilMs ?: return false
        // At the deadline itself the breaker counts as closed, and the stored deadline is cleared.
        return if (nowMs < until) {
            true
        } else {
            breakerUntilMs = null
            false
        }
    }

    /** Remaining back-off time while the breaker is open, else null. */
    @Synchronized
    fun breakerRemainingMs(nowMs: Long): Long? =
        if (isBreakerOpen(nowMs)) breakerUntilMs?.let { (it - nowMs).coerceAtLeast(0L) } else null

    /** Point-in-time diagnostic view; credits a sustained-resume dwell first. */
    @Synchronized
    fun snapshot(nowMs: Long): Snapshot {
        creditResumeDwell(nowMs)
        // The count filters by window without pruning the log.
        return Snapshot(
            refrontAttempts = totalAttempts,
            attemptsSinceResume = attemptsSinceResume.count { nowMs - it <= breakerWindowMs },
            lastRefrontMs = lastAttemptMs,
            breakerTrippedUntilMs = breakerUntilMs?.takeIf { it > nowMs },
        )
    }

    companion object {
        /** Absent stored value = enabled. */
        const val DEFAULT_ENABLED = true

        const val REFRONT_DELAY_MS = 700L

        /** Attempts within [BREAKER_WINDOW_MS] that arm the back-off. */
        const val BREAKER_ATTEMPTS = 5
        const val BREAKER_WINDOW_MS = 60_000L
        /**
         * Ten minutes.
         */
        const val BREAKER_PAUSE_MS = 10 * 60_000L

        /** Sustained-foreground dwell that credits a resume. */
        const val RESUME_DWELL_MS = 10_000L

        /** Resolve the default: absent value -> [DEFAULT_ENABLED]. */
        fun enabledFrom(stored: Boolean?): Boolean = stored ?: DEFAULT_ENABLED

        /** Exit keys are consumed only when the guard is enabled and the device provisioned. */
        fun consumesExitKeys(
            enabled: Boolean,
            provisioned: Boolean,
        ): Boolean = enabled && provisioned
    }
}
