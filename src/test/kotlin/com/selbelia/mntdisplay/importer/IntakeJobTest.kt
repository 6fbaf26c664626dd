/*
 * Tests the import path from the outside. An intent carrying a config file goes to
 * ImportIntakeActivity, which finishes and forwards it to SetupActivity. Setup then shows the
 * import results and, when a valid config arrives on a device with none, activates it and opens
 * the display. Each failed file is listed in Setup's content view as name and error code, which
 * texts() collects.
 */
package com.selbelia.mntdisplay.importer

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** A config file handed to the app lands in Setup Import and, on a fresh device, activates. */
@RunWith(RobolectricTestRunner::class)
class IntakeJobTest {

    private val app get() = TestDevice.app

    /**
     * The walk is depth-first through view groups and collects the text of every TextView in
     * order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Runs the intake activity on [intent] and the Setup it forwards to. */
    private fun intake(intent: Intent): SetupActivity {
        val intakeActivity = Robolectric.buildActivity(ImportIntakeActivity::class.java, intent).setup().get()
        // The intake activity forwards the intent and finishes itself rather than staying open.
        assertTrue(intakeActivity.isFinishing)
        val next = shadowOf(intakeActivity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(SetupActivity::class.java, next).setup().get()
    }

    @Test
    fun openedFileAutoActivatesAndDisplayShowsActivatedNote() {
        TestDevice.addPrimaryStorage()
        // A server that accepts but never answers keeps the preflight pending, so the connecting
        // overlay with its note stays up.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val stub = File(System.getProperty("mnt.stub.dir") ?: "stubs", "lobby-key.mntdisplay.json")
            val file = File.createTempFile("lobby", ".mntdisplay.json")
            file.writeText(stub.readText().replace("\"port\": 8787", "\"port\": ${silent.localPort}"))
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/json")
            // Resolving the implicit VIEW intent checks that the manifest routes a JSON file to
            // the intake activity.
            val target = app.packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
            assertEquals(ImportIntakeActivity::class.java.name, target.name)

            // The explicit class name makes Robolectric build the resolved activity.
            val setup = intake(view.setClassName(app, target.name))
            assertTrue(setup.findViewById<View>(R.id.tab_import).isSelected)
            val note = app.getString(R.string.configs_activated, "Stub lobby (display key)")
            assertEquals(note, ShadowToast.getTextOfLatestToast())
            // The active config id proves that the import switched the config on.
            assertEquals("ef898a8e-9e37-48db-b859-51031906a69d", app.configStore.activeConfigId())
            // After the auto-activation Setup finishes itself and starts the display.
            assertTrue(setup.isFinishing)

            val toDisplay = shadowOf(setup).nextStartedActivity
            assertEquals(DisplayActivity::class.java.name, toDisplay.component?.className)
            val display = Robolectric.buildActivity(DisplayActivity::class.java, toDisplay).setup().get()
            assertEquals(
                app.getString(R.string.status_connecting, "http://127.0.0.1:${silent.localPort}"),
                display.findViewById<TextView>(R.id.status_message).text.toString(),
            )
            // The activation note is carried over into the display's detail line.
            assertEquals(note, display.findViewById<TextView>(R.id.status_detail).text.toString())
        }
    }

    @Test
    fun intakeFailuresReachThePlanWithTheirErrorCodes() {
        TestDevice.addPrimaryStorage()
        // A SEND intent without a stream has no file, so it is reported as "(no file)" with
        // READ_FAILED.
        val noFile = intake(Intent(Intent.ACTION_SEND).setType("application/json").setClass(app, ImportIntakeActivity::class.java))
        assertTrue(texts(noFile.content).contains("(no file): READ_FAILED"))

        // A content URI whose provider reports no size, with content past 65536 bytes: refused as too large.
        val uri = Uri.parse("content://com.example.files/document/big.mntdisplay.json")
        // 70,000 space bytes are more than 65,536, so the size limit has to be enforced on the
        // bytes actually read.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(70_000) { 32 }))
        val big = texts(intake(Intent(Intent.ACTION_VIEW, uri).setClass(app, ImportIntakeActivity::class.java)).content)
        assertTrue(big.toString(), big.contains("big.mntdisplay.json: FILE_TOO_LARGE"))
        // With its only file refused, the plan mode is NONE_VALID and nothing is activated.
        assertTrue(big.contains(app.getString(R.string.import_plan_mode, "NONE_VALID")))
        assertTrue(big.contains(app.getString(R.string.import_no_valid)))
        assertEquals(null, app.configStore.activeConfigId())
    }
}
