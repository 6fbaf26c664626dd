package com.selbelia.mntdisplay.pin

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.selbelia.mntdisplay.core.BootId
import com.selbelia.mntdisplay.core.PinThrottleState
import com.selbelia.mntdisplay.core.PinThrottleStore

/**
 * [PinThrottleStore] backed by app-private `SharedPreferences`, so the PIN throttle survives
 * app restarts. Every write is committed synchronously.
 */
class PinThrottlePrefs(context: Context) : PinThrottleStore {

    /**
     * Writes use commit rather than apply, so a recorded failure is on disk before the call
     * returns, even if the process dies right after.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)
    /**
     * The Boolean from commit is discarded so these overrides return Unit.
     */
    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).commit().let { }
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).commit().let { }
    override fun remove(key: String) = prefs.edit().remove(key).commit().let { }

    /**
     * Elapsed realtime restarts from zero at each boot, so now() samples it together with the boot
     * id to tie each reading to one boot.
     */
    companion object {
        private const val NAME = "pin_throttle"

        /**
         * Builds the throttle state for the given config id, backed by this store.
         */
        fun forConfig(context: Context, configId: String): PinThrottleState {
            return PinThrottleState(PinThrottlePrefs(context), configId)
        }

        /**
         * The current clock sample: elapsed realtime plus the current boot id.
         */
        fun now(): PinThrottleState.Clock = PinThrottleState.Clock(
            elapsedMs = SystemClock.elapsedRealtime(),
            bootId = BootId.current(),
        )
    }
}
