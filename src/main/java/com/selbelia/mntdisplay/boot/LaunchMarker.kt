package com.selbelia.mntdisplay.boot

import android.content.Context
import android.os.SystemClock
import com.selbelia.mntdisplay.core.BootId

/**
 * Records that the display resumed, stamped with the boot id and elapsed realtime, so the boot
 * service can tell whether the display has already come up in the current boot.
 */
object LaunchMarker {

    private const val PREFS = "launch_marker"
    private const val KEY_BOOT_ID = "resumedBootId"
    private const val KEY_ELAPSED = "resumedElapsedMs"

    /** The display resumed now, in this boot. */
    fun markResumed(context: Context) {
        prefs(context).edit()
            .putString(KEY_BOOT_ID, BootId.current().orEmpty())
            .putLong(KEY_ELAPSED, SystemClock.elapsedRealtime())
            .apply()
    }

    /** Whether the display has resumed at least once in the current boot. */
    fun resumedThisBoot(context: Context): Boolean {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_BOOT_ID)) return false
        return isCurrentBoot(prefs.getString(KEY_BOOT_ID, null), prefs.getLong(KEY_ELAPSED, -1L),
            BootId.current(), SystemClock.elapsedRealtime())
    }

    /**
     * Whether a stamp ([storedBootId], [storedElapsed]) was taken in the boot described by
     * ([nowBootId], [nowElapsed]). When both ids are known (null and empty count as unknown) they
     * decide; otherwise it is the same boot when the stored elapsed time is known (not negative)
     * and the elapsed clock has not gone back below it, since it restarts from zero at each boot.
     */
    fun isCurrentBoot(storedBootId: String?, storedElapsed: Long, nowBootId: String?, nowElapsed: Long): Boolean {
        val stored = storedBootId?.takeIf { it.isNotEmpty() }
        val now = nowBootId?.takeIf { it.isNotEmpty() }
        if (stored != null && now != null) return stored == now
        return storedElapsed >= 0L && nowElapsed >= storedElapsed
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
