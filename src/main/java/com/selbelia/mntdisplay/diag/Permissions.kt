package com.selbelia.mntdisplay.diag

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Ground-truth permission state, read from the system — NOT from startActivity's return value.
 *
 * startActivity() only means "a component accepted the Intent"; it says nothing about what the user did
 * in whatever launches.
 */
object Permissions {

    /** Whether this app may draw overlays. */
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** API 30+ all-files-access (MANAGE_EXTERNAL_STORAGE). */
    fun isExternalStorageManager(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()

    /** Whether the app is exempt from battery optimizations; false if no PowerManager is available. */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // With no PowerManager the app is reported as not exempt, never as exempt.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * API 34 USE_FULL_SCREEN_INTENT gate → full-screen notification intents.
     * Returns null below API 34 or when no NotificationManager is available.
     */
    fun canUseFullScreenIntent(context: Context): Boolean? {
        // Null means "not applicable on this API level", as distinct from false (denied). Callers
        // must handle all three states.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Also null when no NotificationManager is available, so null does not always mean an old
        // API level.
        return nm?.canUseFullScreenIntent()
    }

    /** API < 30 legacy READ_EXTERNAL_STORAGE runtime grant. */
    fun hasLegacyRead(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /** Removable storage is readable: API 30+ is all-files-access, below that legacy READ_EXTERNAL. */
    fun canScanUsb(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) isExternalStorageManager()
        else hasLegacyRead(context)
}
