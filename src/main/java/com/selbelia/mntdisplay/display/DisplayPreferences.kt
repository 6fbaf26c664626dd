package com.selbelia.mntdisplay.display

import android.content.Context
import com.selbelia.mntdisplay.core.KioskGuard

object DisplayPreferences {
    private const val PREFS = "display_prefs"
    const val KEY_KIOSK_LOCK = "kioskLock"
    const val KEY_LAYOUT_WIDTH = "layoutWidth"

    /**
     * When the key is absent, null goes to KioskGuard.enabledFrom, so the guard picks the default.
     * A stored value passes through to it.
     */
    fun kioskLock(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .let { prefs ->
                KioskGuard.enabledFrom(
                    if (prefs.contains(KEY_KIOSK_LOCK)) prefs.getBoolean(KEY_KIOSK_LOCK, true)
                    else null
                )
            }

    fun setKioskLock(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_KIOSK_LOCK, enabled)
            .apply()
    }

    /**
     * A missing or unsupported stored width reads back as 1920.
     */
    fun layoutWidth(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return LayoutWidth.normalize(
            if (prefs.contains(KEY_LAYOUT_WIDTH)) prefs.getInt(KEY_LAYOUT_WIDTH, LayoutWidth.DEFAULT)
            else null
        )
    }

    /**
     * This writer stores only values from LayoutWidth.VALUES.
     */
    fun setLayoutWidth(context: Context, width: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAYOUT_WIDTH, LayoutWidth.normalize(width))
            .apply()
    }
}
