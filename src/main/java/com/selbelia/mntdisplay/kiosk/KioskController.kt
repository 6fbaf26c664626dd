package com.selbelia.mntdisplay.kiosk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.boot.LaunchMarker
import com.selbelia.mntdisplay.core.BootId
import com.selbelia.mntdisplay.core.KioskGuard
import com.selbelia.mntdisplay.core.Rfc3339
import com.selbelia.mntdisplay.diag.Permissions
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.display.DisplayPreferences
import java.lang.ref.WeakReference

/**
 * The kiosk-lock runtime: owns the [KioskGuard] state machine and runs it against real Activity
 * lifecycle events, bringing [DisplayActivity] back to the front when the app goes to the
 * background.
 */
class KioskController(private val app: App) : Application.ActivityLifecycleCallbacks {

    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val guard = KioskGuard()

    /** Activities created by this app, held weakly. */
    private val live = ArrayList<WeakReference<Activity>>()

    /** Class of the most recently resumed activity, on the main thread only. */
    private var frontActivity: Class<*>? = null

    /** Number of currently resumed activities. */
    private var resumedCount = 0

    /** Number of started activities: `> 0` means one of **our** activities is in the foreground. */
    private var startedCount = 0

    /** Set while a configuration is being applied; cleared once `DisplayActivity` resumes. */
    @Volatile var applyingConfiguration = false

    /** The PIN dialog is on the screen. */
    @Volatile var pinDialogOpen = false

    /** Non-null while the kiosk lock is suspended. */
    @Volatile var suspendedReason: String? = null
        private set

    val isSuspended: Boolean get() = suspendedReason != null

    // --- Watchdog -----------------------------------------------------------------------

    private val main = Handler(Looper.getMainLooper())
    private var refrontPending = false
    private var recheckPending = false

    private var lastRefrontUtc: String? = null
    private var lastBackgroundActivity: String? = null

    private val refrontRunnable = Runnable { fireRefront() }
    private val recheckRunnable = Runnable { onRecheck() }

    fun install() {
        // Restored before the callbacks are registered, so the first lifecycle event already sees
        // a suspension from the same boot.
        restoreSuspension()
        app.registerActivityLifecycleCallbacks(this)
    }

    private fun restoreSuspension() {
        if (!prefs.contains(KEY_SUSPENDED_BOOT_ID)) return
        val stored = prefs.getString(KEY_SUSPENDED_BOOT_ID, null)
        val now = BootId.current()
        val sameBoot = LaunchMarker.isCurrentBoot(stored, prefs.getLong(KEY_SUSPENDED_ELAPSED, -1L),
            now, SystemClock.elapsedRealtime())
        // A suspension stored under another boot is dropped, so a reboot always re-arms the lock.
        if (sameBoot) suspendedReason = REASON_EXIT_TO_TV_PERSISTED else clearPersistedSuspension()
    }

    /** The operator pressed “Exit to TV”. The suspension is persisted for the current boot only. */
    fun exitToTv() {
        // Set before anything else so that the stops caused by finishing activities below are
        // evaluated as suspended and never schedule a re-front.
        suspendedReason = REASON_EXIT_TO_TV
        // commit() writes synchronously, so the suspension is stored before any activity is
        // finished.
        prefs.edit()
            .putString(KEY_SUSPENDED_BOOT_ID, BootId.current().orEmpty())
            .putLong(KEY_SUSPENDED_ELAPSED, SystemClock.elapsedRealtime())
            .commit()

        // Queued work is dropped before the activities finish. A re-front or recheck still waiting
        // could otherwise fire against the new state.
        cancelPendingRefront()
        cancelPendingRecheck()
        app.setupSession.end()
        app.bootLogger.log("kiosk_exit_to_tv", mapOf("liveActivities" to liveActivities().size))

        // liveActivities() returns a new list, so entries that onActivityDestroyed removes from
        // live do not disturb this loop.
        for (activity in liveActivities()) {
            if (!activity.isFinishing) activity.finish()
        }
    }

    /** A launch caused by this controller's own re-front does not re-arm the lock. */
    fun onDisplayLaunched(source: String) {
        if (source == "KIOSK_REFRONT") return
        rearm("display_launch:$source")
    }

    fun onBootCompleted() = rearm("boot_completed")

    fun onPreferenceChanged(enabled: Boolean) {
        app.bootLogger.log("kiosk_preference", mapOf("enabled" to enabled))
    }

    private fun rearm(trigger: String) {
        // The stored key is checked as well, so a persisted suspension is cleared even when
        // suspendedReason is null in memory.
        val hadSuspension = isSuspended || prefs.contains(KEY_SUSPENDED_BOOT_ID)
        if (!hadSuspension) return
        suspendedReason = null
        clearPersistedSuspension()
        app.bootLogger.log("kiosk_rearmed", mapOf("trigger" to trigger))
    }

    private fun clearPersistedSuspension() {
        prefs.edit().remove(KEY_SUSPENDED_BOOT_ID).remove(KEY_SUSPENDED_ELAPSED).apply()
    }

    // --- Activity lifecycle ---------------------------------------------------------------

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        live.add(WeakReference(activity))
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        cancelPendingRefront()
        cancelPendingRecheck()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCount++
        frontActivity = activity.javaClass
        if (activity is DisplayActivity) {
            guard.onResumed(SystemClock.elapsedRealtime())
            // This is the only place the flag is cleared, so it stays set until the display
            // resumes.
            applyingConfiguration = false
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Never drops below zero. An activity that resumed before install() pauses without a
        // counted resume.
        resumedCount = (resumedCount - 1).coerceAtLeast(0)
    }

    /** When the last started activity stops, the app has gone to the background. */
    override fun onActivityStopped(activity: Activity) {
        // Never drops below zero, for the same reason as resumedCount.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        // The guard hears of every display stop, even when another of our activities keeps the app
        // started.
        if (activity is DisplayActivity) guard.onDisplayStopped(SystemClock.elapsedRealtime())
        if (startedCount != 0) return
        onBackground(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared references are pruned here too, so live does not grow with collected activities.
        live.removeAll { it.get() == null || it.get() === activity }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    private fun liveActivities(): List<Activity> = live.mapNotNull { it.get() }

    // --- Watchdog -------------------------------------------------------------------------

    private fun onBackground(last: Activity) {
        lastBackgroundActivity = last.javaClass.simpleName
        // A finishing activity is reported to the guard as a teardown.
        evaluate("background", tearingDown = last.isFinishing, honourOwnActivityGrace = true)
    }

    private fun evaluate(trigger: String, tearingDown: Boolean, honourOwnActivityGrace: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val setupActive = app.setupSession.isActive

        // One of our activities other than the display, or the PIN dialog, was last in front.
        val front = frontActivity
        // A non-null class other than the display counts as one of ours, because frontActivity
        // only records this app's activities.
        val ownInFront = (front != null && front != DisplayActivity::class.java) || pinDialogOpen

        // The own-activity grace applies on the background event only. Rechecks pass false, so
        // after that only an open setup session keeps it.
        val inputs = KioskGuard.Inputs(
            DisplayPreferences.kioskLock(app),
            app.configStore.activeConfigId() != null,
            Permissions.canDrawOverlays(app),
            ownInFront && (honourOwnActivityGrace || setupActive),
            setupActive,
            isSuspended,
            applyingConfiguration,
            tearingDown,
        )

        val decision = guard.decide(inputs, now)
        val details = mutableMapOf<String, Any?>(
            "trigger" to trigger,
            "lastActivity" to lastBackgroundActivity,
            "enabled" to inputs.enabled,
            "provisioned" to inputs.provisioned,
            "canDrawOverlays" to inputs.canDrawOverlays,
            "setupSession" to setupActive,
            "suspended" to suspendedReason,
        )
        when (decision) {
            is KioskGuard.Decision.Refront -> {
                details["decision"] = "refront"
                details["delayMs"] = decision.delayMs
                // Only one re-front is queued at a time. Any activity start cancels it.
                cancelPendingRefront()
                refrontPending = true
                main.postDelayed(refrontRunnable, decision.delayMs)
            }
            is KioskGuard.Decision.Skip -> {
                details["decision"] = "skip"
                details["reason"] = decision.reason.name
                // Transient skips are re-evaluated later instead of waiting for the next event.
                val recheck = if (decision.reason.isTransient())
                    recheckDelayFor(decision.reason, now, setupActive) else null
                if (recheck != null) {
                    details["recheckInMs"] = recheck
                    scheduleRecheck(recheck)
                }
            }
        }
        app.bootLogger.log("kiosk_background", details)
    }

    private fun recheckDelayFor(reason: KioskGuard.SkipReason, now: Long,
                                setupSessionActive: Boolean): Long = when (reason) {
        // With no breaker end known, this falls back to the plain 1 s margin.
        KioskGuard.SkipReason.BREAKER_OPEN ->
            RECHECK_MARGIN_MS + (guard.breakerRemainingMs(now) ?: 0L)
        KioskGuard.SkipReason.SETUP_SESSION_ACTIVE ->
            RECHECK_MARGIN_MS + app.setupSession.remainingMs()
        // With the setup session open its expiry is the recheck that matters; otherwise the
        // own-activity grace period.
        KioskGuard.SkipReason.OWN_ACTIVITY_IN_FRONT ->
            if (setupSessionActive) RECHECK_MARGIN_MS + app.setupSession.remainingMs()
            else OWN_ACTIVITY_GRACE_MS
        else -> RECHECK_MARGIN_MS
    }

    private fun scheduleRecheck(delayMs: Long) {
        cancelPendingRecheck()
        recheckPending = true
        // The delay is clamped to 1 s through 900 s. A breaker with 20 minutes left wakes after
        // 900 s, and onRecheck then evaluates and schedules again.
        main.postDelayed(recheckRunnable, delayMs.coerceIn(RECHECK_MARGIN_MS, MAX_RECHECK_DELAY_MS))
    }

    private fun onRecheck() {
        recheckPending = false
        // One of our activities came to the front while we were waiting.
        if (startedCount > 0) return
        evaluate("recheck", tearingDown = false, honourOwnActivityGrace = false)
    }

    private fun cancelPendingRefront() {
        if (!refrontPending) return
        refrontPending = false
        main.removeCallbacks(refrontRunnable)
    }

    private fun cancelPendingRecheck() {
        if (!recheckPending) return
        recheckPending = false
        main.removeCallbacks(recheckRunnable)
    }

    private fun fireRefront() {
        refrontPending = false
        // The app may have come to the foreground while the re-front was queued.
        if (startedCount > 0) {
            app.bootLogger.log("kiosk_refront", mapOf("result" to "skipped: app already in the foreground"))
            return
        }
        // The lock may have been suspended while the re-front was queued.
        if (isSuspended) {
            app.bootLogger.log("kiosk_refront",
                mapOf("result" to "skipped: suspended", "suspended" to suspendedReason))
            return
        }

        val now = SystemClock.elapsedRealtime()
        // The attempt is recorded before startActivity, so failed starts also count toward the
        // breaker.
        val attempt = guard.recordAttempt(now)

        val intent = Intent(app, DisplayActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("launchSource", "KIOSK_REFRONT")

        try {
            app.startActivity(intent)
            // Set only when startActivity returns without throwing.
            lastRefrontUtc = Rfc3339.nowUtc()
            app.bootLogger.log("kiosk_refront", mapOf(
                "attempt" to attempt.attemptNumber,
                "recent" to attempt.recentAttempts,
                "result" to "startActivity returned",
            ))
        } catch (e: Exception) {
            Log.w(TAG, "kiosk re-front failed: ${e.javaClass.simpleName}")
            app.bootLogger.log("kiosk_refront_failed", mapOf(
                "attempt" to attempt.attemptNumber,
                "recent" to attempt.recentAttempts,
                "exception" to e.javaClass.name,
            ))
        }

        // If the display does start, onActivityStarted cancels this recheck. If it doesn't, the
        // recheck evaluates again.
        if (!attempt.breakerTripped) {
            // Verify later that the re-front took hold.
            scheduleRecheck(REFRONT_VERIFY_MS)
        } else {
            // The breaker closes on elapsed time, and nothing else will arrive to report it.
            // Without a known end, a pause of 600 s is assumed.
            val remainingMs = attempt.breakerUntilMs?.minus(now) ?: KioskGuard.BREAKER_PAUSE_MS
            // The breaker end is held in elapsed-realtime terms. Its remainder is added to the
            // wall clock only for logging.
            val until = Rfc3339.format(System.currentTimeMillis() + remainingMs)
            scheduleRecheck(remainingMs + RECHECK_MARGIN_MS)
            app.bootLogger.log("kiosk_refront_suspended", mapOf(
                "attemptsInWindow" to attempt.recentAttempts,
                "pauseMs" to KioskGuard.BREAKER_PAUSE_MS,
                "until" to until,
                "recheckInMs" to remainingMs + RECHECK_MARGIN_MS,
            ))
        }
    }

    // --- Diagnostics ----------------------------------------------------------------------

    fun diagnostics(): LinkedHashMap<String, Any?> {
        val now = SystemClock.elapsedRealtime()
        val snap = guard.snapshot(now)
        return linkedMapOf(
            "enabled" to DisplayPreferences.kioskLock(app),
            "suspended" to isSuspended,
            "suspendedReason" to suspendedReason,
            "refrontAttempts" to snap.refrontAttempts,
            "attemptsSinceResume" to snap.attemptsSinceResume,
            "lastRefrontUtc" to lastRefrontUtc,
            "breakerTrippedUntil" to snap.breakerTrippedUntilMs?.let {
                // Converts the elapsed-realtime deadline into wall-clock time. A deadline 120 000
                // ms after now is logged as the current time plus 120 s.
                Rfc3339.format(System.currentTimeMillis() + (it - now))
            },
            "refrontPending" to refrontPending,
            "recheckPending" to recheckPending,
        )
    }

    companion object {
        private const val TAG = "MntDisplayKiosk"
        private const val PREFS = "kiosk_lock"
        const val KEY_SUSPENDED_BOOT_ID = "kioskSuspendedUntilBootId"
        const val KEY_SUSPENDED_ELAPSED = "kioskSuspendedElapsedMs"

        const val REASON_EXIT_TO_TV = "exitToTv"
        const val REASON_EXIT_TO_TV_PERSISTED = "exitToTv (persisted, same boot)"

        const val OWN_ACTIVITY_GRACE_MS = 60_000L
        const val RECHECK_MARGIN_MS = 1_000L
        const val REFRONT_VERIFY_MS = 5_000L

        /** Upper bound for a single recheck wake-up; `onRecheck` re-evaluates from current state. */
        const val MAX_RECHECK_DELAY_MS = 900_000L
    }
}
