/*
 * Checks the Diagnostics tab: it shows the boot verdict, boot log and key events, and it exports
 * them as one JSON file to a USB volume. Setup is reached the way a user gets there. The launcher
 * intent starts DisplayActivity, a D-pad key there starts Setup, and the intent it fired is used
 * to build SetupActivity. Because of that, the boot log records a manual launch and the key event.
 * Export outcomes are read back from the latest toast and from the files on the fake volume.
 */
package com.selbelia.mntdisplay.setup

import android.app.AppOpsManager
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.core.Json
import com.selbelia.mntdisplay.display.DisplayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Diagnostics shows the boot verdict, boot log and key events, and exports a JSON snapshot to USB. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobTest {

    private val app get() = TestDevice.app

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(setup: SetupActivity) =
        views(setup.content).filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }

    /**
     * single() throws unless exactly one export button is on screen.
     */
    private fun export(setup: SetupActivity) = views(setup.content).filterIsInstance<Button>()
        .single { it.text == app.getString(R.string.diag_export_usb) }.performClick()

    /** The launcher opens the display (a key is pressed there), which opens Setup; switch to Diagnostics. */
    private fun openDiagnostics(): SetupActivity {
        TestDevice.addPrimaryStorage()
        // Building the display from the launcher intent is what makes the boot log record
        // launchSource=MANUAL.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val display = Robolectric.buildActivity(DisplayActivity::class.java, launch).setup().get()
        display.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // Setup is built from the intent the display actually started, so its extras and flags are
        // the ones real navigation uses.
        val setup = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(display).nextStartedActivity).setup().get()
        setup.findViewById<View>(R.id.tab_diagnostics).performClick()
        return setup
    }

    /** Robolectric's app holds all-files access by default; this takes it away. */
    private fun revokeAllFilesAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode("android:manage_external_storage", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)

    @Test
    fun showsVerdictBootLogAndKeyEventsAndExportsThemToUsb() {
        val setup = openDiagnostics()
        val shown = texts(setup)
        val verdict = app.bootLog.verdict()
        // The verdict itself is the failure message, so a mismatch shows its full text.
        assertTrue(verdict, verdict.contains("manual launch") && verdict.contains("launchSource=MANUAL"))
        assertTrue(shown.contains(verdict))
        assertTrue(shown.any { it.contains("\"event\":\"activity_resume\"") })
        // The trailing space stops keyCode 21 from matching a longer code such as 210.
        assertTrue(shown.any { it.contains("DOWN keyCode=${KeyEvent.KEYCODE_DPAD_LEFT} ") })

        val usb = TestDevice.addUsbVolume()
        export(setup)
        // Exactly one file must be written, inside an MNT-Display folder at the volume root.
        val file = File(usb, "MNT-Display").listFiles()!!.single()
        assertTrue(file.name.startsWith("diagnostics-") && file.name.endsWith(".json"))
        assertEquals(app.getString(R.string.diag_export_done, file.absolutePath), ShadowToast.getTextOfLatestToast())
        val json = Json.parseObject(file.readText())!!
        // The exported bootVerdict must equal the text the screen showed, not a fresh rendering.
        assertEquals(verdict, json["bootVerdict"])
        assertTrue((json["bootLog"] as List<*>).any { (it as Map<*, *>)["event"] == "activity_resume" })
        assertTrue((json["keyEvents"] as List<*>).any { it.toString().contains("keyCode=${KeyEvent.KEYCODE_DPAD_LEFT} ") })
    }

    @Test
    fun exportFailsWithoutAVolumeAndWritesNothingWithoutStorageAccess() {
        val setup = openDiagnostics()
        export(setup)
        // With no volume added yet, export fails before any access check, with the no-volume
        // reason in the toast.
        assertEquals(app.getString(R.string.diag_export_failed, "no removable volume mounted"), ShadowToast.getTextOfLatestToast())

        revokeAllFilesAccess()
        val usb = TestDevice.addUsbVolume()
        export(setup)
        assertEquals(app.getString(R.string.diag_export_needs_access), ShadowToast.getTextOfLatestToast())
        // Without access the volume stays empty; not even the MNT-Display folder is created.
        assertTrue(usb.listFiles()!!.isEmpty())
    }
}
