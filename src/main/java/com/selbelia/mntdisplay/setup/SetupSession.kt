package com.selbelia.mntdisplay.setup

import android.os.SystemClock

/**
 * In-memory setup session with a 5-minute sliding inactivity timeout
 * that resets on each [touch].
 */
class SetupSession {
    companion object {
        const val INACTIVITY_MS = 5 * 60_000L
    }

    @Volatile
    private var expiresAtElapsed = 0L

    fun start() = touch()

    fun touch() {
        // elapsedRealtime ignores wall-clock changes, so changing the device clock cannot extend
        // or cut short the session.
        expiresAtElapsed = SystemClock.elapsedRealtime() + INACTIVITY_MS
    }

    val isActive: Boolean
        get() = SystemClock.elapsedRealtime() < expiresAtElapsed

    fun remainingMs(): Long = (expiresAtElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0)

    fun end() {
        // Zero is never ahead of elapsedRealtime, so isActive turns false at once.
        expiresAtElapsed = 0L
    }
}
