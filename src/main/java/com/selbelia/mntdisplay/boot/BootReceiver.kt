package com.selbelia.mntdisplay.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.core.BootLog
import com.selbelia.mntdisplay.display.DisplayActivity

/**
 * Autostart on BOOT_COMPLETED: logs the receiver entry the boot verdict looks for, re-arms the
 * kiosk lock, starts the display ([DisplayActivity.SOURCE_BOOT_RECEIVER]) and starts
 * [BootService], which retries the start until the display has resumed in this boot.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as App
        app.bootLogger.log(BootLog.EVENT_RECEIVER, mapOf("action" to intent.action))
        // Any other action is only logged.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        app.kiosk.onBootCompleted()

        val display = Intent(context, DisplayActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra(DisplayActivity.EXTRA_LAUNCH_SOURCE, DisplayActivity.SOURCE_BOOT_RECEIVER)
        // startActivity returning only means the intent was handed over; the resume is what
        // the verdict counts.
        val result = try {
            context.startActivity(display)
            "startActivity returned"
        } catch (e: Exception) {
            "failed: ${e.javaClass.simpleName}"
        }
        app.bootLogger.log(BootLog.EVENT_RECEIVER_START, mapOf("result" to result))

        try {
            ContextCompat.startForegroundService(context, Intent(context, BootService::class.java))
        } catch (e: Exception) {
            // e.g. the system refused a foreground-service start; the receiver's own start stands.
            Log.w(TAG, "boot service not started: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "MntDisplayBoot"
    }
}
